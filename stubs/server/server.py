#!/usr/bin/env python3
"""Stand-in for the app's own backend (the app_live/ and app_dev/ scripts, php/ subpaths
included), the listings server (all_mabex_json.php under live/, dev/, mabui_live/, mabui_dev/),
the Google News RSS feeds and the static-map image service, which can't be had here.

It keeps what the app sends in its own SQLite store and answers from it, in the formats the
app's callers parse. News feeds list the notifications the app has sent that match the search
or region; a static map is a plain placeholder PNG (no map renderer).

Run: python3 stubs/server/server.py PORT [STORE_FILE]   (the store defaults to target/server.db)
"""
import json, os, re, sqlite3, struct, sys, threading, time, uuid as uuids, zlib
from email.utils import formatdate
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit
from xml.sax.saxutils import escape

MASK = bytes([0x4d, 0x61, 0x62, 0x21, 0x3e, 0x17, 0x5c, 0x29])
SCHEMA = """
create table if not exists chat(_id integer primary key, uuid text, u_id integer, g_id integer, msg text, mtm integer, img text);
create table if not exists listing(resId text primary key, json text, uuid text, owner text, title text, added integer, installs integer default 0);
create table if not exists published(uuid text, email text);
create table if not exists version(resId text primary key, version integer);
create table if not exists lock(resId text primary key);
create table if not exists file(id text primary key, email text, name text, kind text, appid text, type integer, mtime integer, version integer, data blob);
create table if not exists apk(uuid text primary key, mab_ver text, status integer default 0, pkg text, o_email text, reason integer default 0, target integer default 0, bus_cat integer default 0);
create table if not exists notif(_id integer primary key, email text, uuid text, title text, text text, sent integer);
create table if not exists cleared(email text, uuid text, device text);
create table if not exists token(pk text, email text, token text);
create table if not exists folder(email text, device text, info text);
create table if not exists report(_id integer primary key, email text, report text, sent integer);
create table if not exists mail(_id integer primary key, script text, recipient text, body text, sent integer);
create table if not exists moved(old text, new text);
"""
lock = threading.Lock()


def protect(data):
	"""The app's XOR mask, aligned to the file offset; its own inverse."""
	return bytes(b ^ MASK[i % 8] for i, b in enumerate(data))


def placeholder_png(width=400, height=400):
	row = b"\x00" + b"\xdd\xdd\xdd" * width
	def chunk(kind, data):
		return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
	return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
		+ chunk(b"IDAT", zlib.compress(row * height)) + chunk(b"IEND", b""))


def now_ms():
	return int(time.time() * 1000)


class Handler(BaseHTTPRequestHandler):
	def do_GET(self):
		self.handle_request()

	def do_POST(self):
		self.handle_request()

	def handle_request(self):
		parts = urlsplit(self.path)
		path = re.sub("/+", "/", parts.path)
		self.q = {k: v[0] for k, v in parse_qs(parts.query, keep_blank_values=True).items()}
		length = int(self.headers.get("Content-Length") or 0)
		self.body = self.rfile.read(length) if length else b""
		script = path.rsplit("/", 1)[-1]
		if path.startswith("/news/rss"):
			return self.reply(self.news(path), "application/rss+xml")
		if path.startswith("/news/item/"):
			return self.reply(*self.news_item(path))
		if script == "staticmap":
			return self.reply(placeholder_png(), "image/png")
		handler = getattr(self, "s_" + script.replace(".php", ""), None)
		if handler is None:
			return self.reply("no such script", code=404)
		with lock:
			result = handler(self.arg)
			db.commit()
		if isinstance(result, tuple):
			return self.reply(*result)
		self.reply(result)

	def arg(self, name, default=""):
		return self.q.get(name, default)

	def reply(self, body, kind="text/plain", code=200):
		data = body.encode("utf-8") if isinstance(body, str) else body
		self.send_response(code)
		self.send_header("Content-Type", kind)
		self.send_header("Content-Length", str(len(data)))
		self.end_headers()
		self.wfile.write(data)

	def upload(self):
		"""The one part of a multipart upload: (its file name, its bytes)."""
		boundary = self.headers.get("Content-Type", "").split("boundary=")[-1].encode()
		head, _, rest = self.body.partition(b"\r\n\r\n")
		name = re.search(rb'filename="([^"]*)"', head)
		end = rest.rfind(b"\r\n--" + boundary)
		return (name.group(1).decode() if name else ""), (rest[:end] if end >= 0 else rest)

	def store_file(self, fid, email, kind, appid="", ftype=0):
		name, data = self.upload()
		old = db.execute("select version from file where id=?", (fid,)).fetchone()
		version = (old[0] if old else 0) + 1
		mtime = int(self.arg("mod") or 0) or int(time.time())
		db.execute("insert or replace into file values(?,?,?,?,?,?,?,?,?)",
			(fid, email.lower(), name, kind, appid, ftype, mtime, version, data))
		return version

	# chat
	def s_mab_chat_insert_final(self, a):
		db.execute("insert into chat(uuid,u_id,g_id,msg,mtm,img) values(?,?,?,?,?,?)",
			(a("uuid"), int(a("u") or 0), int(a("g") or 0), a("m"), now_ms(), a("i")))
		return "success"

	def s_mab_chat_get_new(self, a):
		rows = db.execute("select _id,uuid,u_id,g_id,msg,mtm,img from chat where uuid=? and g_id=? and mtm>?"
			" order by mtm desc", (a("uuid"), int(a("g") or 0), int(a("st_tm") or 0))).fetchall()
		keys = ("_id", "uuid", "u_id", "g_id", "msg", "mtm", "img")
		return json.dumps([dict(zip(keys, r)) for r in rows]) if rows else ""

	# APK records and app versions
	def s_mab_apk_update_ver(self, a):
		db.execute("insert into apk(uuid,mab_ver) values(?,?) on conflict(uuid) do update set mab_ver=excluded.mab_ver",
			(a("uuid"), a("ver")))
		return "success"

	def s_mab_apk_update(self, a):
		db.execute("insert into apk(uuid,status,pkg,o_email,reason,target,bus_cat) values(?,?,?,?,?,?,?) on conflict(uuid) do update"
			" set status=excluded.status,pkg=excluded.pkg,o_email=excluded.o_email,reason=excluded.reason,target=excluded.target,"
			"bus_cat=excluded.bus_cat", (a("uuid"), int(a("s") or 0), a("pkg"), a("oeml"), int(a("rsn") or 0),
			int(a("tgt") or 0), int(a("bus") or 0)))
		return "success"

	def apk_records(self, where, params):
		rows = db.execute("select uuid,mab_ver,status,pkg,o_email,reason,target,bus_cat from apk " + where, params).fetchall()
		keys = ("uuid", "mab_ver", "status", "pkg", "o_email", "reason", "target", "bus_cat")
		return json.dumps([{k: v for k, v in zip(keys, r) if v is not None} for r in rows])

	def s_mab_apk_get(self, a):
		return self.apk_records("where uuid=?", (a("uuid"),))

	def s_mab_apk_list(self, a):
		status = a("statFilter", None)
		return self.apk_records("where status=?", (int(status),)) if status is not None else self.apk_records("", ())

	def s_mab_app_get_info(self, a):
		owners = db.execute("select email from published where uuid=? or uuid like ?",
			(a("uuid"), "%: " + a("uuid"))).fetchall()
		ver = db.execute("select mab_ver from apk where uuid=?", (a("uuid"),)).fetchone()
		if not owners and not ver:
			return "[]"
		return json.dumps([{"email": e, "version": ver[0] if ver else ""} for (e,) in owners or [("",)]])

	# catalogue and listings
	def s_all_mabex_json(self, a):
		rows = db.execute("select json,owner,title,added,installs from listing").fetchall()
		private, search = a("privateFilter").lower(), a("searchFilter").lower()
		items = []
		for text, owner, title, added, installs in rows:
			item = json.loads(text)
			if private and (owner or "").lower() != private and not db.execute("select 1 from published"
					" where lower(email)=? and (uuid=? or uuid like ?)", (private, item.get("MU"), "%: " + str(item.get("MU")))).fetchone():
				continue
			if search and search != str(item.get("MU", "")).lower() and not any(
					search in str(item.get(k, "")).lower() for k in ("MT", "MD", "MC", "NT", "ND")):
				continue
			item["MN"] = installs
			items.append((added, (title or "").lower(), installs, item))
		sort = a("sortBy", "1")
		key = {"2": lambda i: i[0], "3": lambda i: i[1], "4": lambda i: -i[2]}.get(sort, lambda i: -i[0])
		return json.dumps([i[3] for i in sorted(items, key=key)])

	def s_mabex_add(self, a):
		try:
			item = json.loads(a("json"))
		except ValueError:
			return "fail"
		old = db.execute("select added,installs from listing where resId=?", (a("resId"),)).fetchone()
		# a device that installs the app from Drive sends the listing again with its count (MN) raised by one
		installs = max(old[1] if old else 0, int(item.get("MN") or 0))
		db.execute("insert or replace into listing values(?,?,?,?,?,?,?)", (a("resId"), a("json"), item.get("MU"),
			item.get("MP"), item.get("NT", item.get("MT")), old[0] if old else now_ms(), installs))
		return "success"

	def s_add_published(self, a):
		db.execute("insert into published values(?,?)", (a("uuid"), a("email")))
		return "success"

	def s_mabex_users(self, a):
		rows = db.execute("select distinct email from published where uuid=? or uuid like ?",
			(a("uuid"), "%: " + a("uuid"))).fetchall()
		return json.dumps([{"email": e} for (e,) in rows])

	def s_mabex_version(self, a):
		if a("request") == "put":
			db.execute("insert or replace into version values(?,?)", (a("resId"), int(a("version"))))
			return a("version")
		row = db.execute("select version from version where resId=?", (a("resId"),)).fetchone()
		return str(row[0]) if row else ""

	def s_lock_auto(self, a):
		if a("request") == "unlock":
			db.execute("delete from lock where resId=?", (a("resId"),))
			return "unlocked OK"
		if db.execute("select 1 from lock where resId=?", (a("resId"),)).fetchone():
			return "already locked"
		db.execute("insert into lock values(?)", (a("resId"),))
		return "locked OK"

	# notifications and FCM
	def s_mab_fcm_send_notifs_final(self, a):
		try:
			data = json.loads(a("j"))
		except ValueError:
			return "fail"
		for recipient in data.get("TE") or [""]:
			db.execute("insert into notif(email,uuid,title,text,sent) values(?,?,?,?,?)",
				(str(recipient).lower(), str(data.get("CI", "")), str(data.get("T", "")), str(data.get("TX", "")), now_ms()))
		return "success"

	def s_list_notifs(self, a):
		rows = db.execute("select distinct uuid from notif where email=? and uuid not in"
			" (select uuid from cleared where email=? and device=?)",
			(a("email").lower(), a("email").lower(), a("deviceId"))).fetchall()
		return "\n".join(u for (u,) in rows)

	def s_remove_notif_for_device(self, a):
		db.execute("insert into cleared values(?,?,?)", (a("email").lower(), a("uuid"), a("deviceId")))
		return "success"

	def s_mab_fcm_token_update(self, a):
		db.execute("delete from token where pk=? and email=? and token in (?,?)", (a("pk"), a("e"), a("x"), a("t")))
		db.execute("insert into token values(?,?,?)", (a("pk"), a("e"), a("t")))
		return "success"

	# e-mails the server would send, user folders, reports
	def mail(self, script, a, body):
		db.execute("insert into mail(script,recipient,body,sent) values(?,?,?,?)", (script, a("to"), body, now_ms()))
		return "success"

	def s_recovery_email(self, a):
		return self.mail("recovery_email", a, json.dumps({"appName": a("appName"), "userName": a("userName"), "pwd": a("pwd")}))

	def s_mab_auth_email(self, a):
		return self.mail("mab_auth_email", a, json.dumps({"appName": a("appName"), "userName": a("userName"), "auth": a("auth")}))

	def s_mab_check_user_folders(self, a):
		db.execute("insert into folder values(?,?,?)", (a("email").lower(), a("deviceId"), a("deviceString")))
		return "success"

	def s_mab_user_folder_create(self, a):
		db.execute("insert into folder values(?,?,?)", (a("email").lower(), a("target"), ""))
		return "success"

	def s_error_reports(self, a):
		db.execute("insert into report(email,report,sent) values(?,?,?)", (a("email"), a("report"), now_ms()))
		return "success"

	# migration
	def s_mab_mig_rename_ver(self, a):
		moved = db.execute("update version set resId=? where resId=?", (a("uuId"), a("resId"))).rowcount
		return "success" if moved else "fail"

	def s_mab_mig_rename_list(self, a):
		if not db.execute("select 1 from listing where resId=?", (a("resId"),)).fetchone():
			return "fail"
		item = json.loads(a("json"))
		db.execute("update listing set resId=?, json=?, title=? where resId=?",
			(item.get("MR", a("resId")), a("json"), item.get("NT", item.get("MT")), a("resId")))
		return "success"

	def s_mab_mig_store_gdrive_resid(self, a):
		db.execute("insert into moved values(?,?)", (a("resId"), a("uuId")))
		return "success"

	# files: app databases, user folders, attachments
	def file_id(self, a):
		"""The uuid the request names; the main database ("listEngineDb", updated as "appfolder") is kept once per account."""
		return a("email").lower() + "/listEngineDb" if a("uuid") in ("listEngineDb", "appfolder") else a("uuid")

	def s_mab_app_new(self, a):
		fid = self.file_id(a) or self.upload()[0]
		return str(self.store_file(fid, a("email"), "app"))

	def s_mab_user_folder_upload(self, a):
		return str(self.store_file(a("uuid"), a("email"), "user"))

	def s_mab_user_studio_upload(self, a):
		return str(self.store_file(self.file_id(a), a("email"), "user"))

	def s__mab_attach_add(self, a):
		fid = str(uuids.uuid4()) if a("add") == "1" else a("resid")
		self.store_file(fid, a("email"), "attach", a("appid"), int(a("type") or 0))
		return fid

	def file_row(self, fid):
		return db.execute("select id,name,mtime,version,data from file where id=?", (fid,)).fetchone()

	def s_mab_app_dload(self, a):
		row = self.file_row(a("u"))
		if not row:
			return "", "text/plain", 404
		db.execute("update listing set installs=installs+1 where resId=?", (a("u"),))
		data = row[4]
		return (protect(data) if data.startswith(b"SQLite format 3\0") else data), "application/octet-stream"

	def user_file(self, email, name):
		return db.execute("select id,name,mtime,version,data from file where email=? and (name=? or name like ? escape '\\')"
			" order by mtime desc", (email.lower(), name, "%\\_" + name.replace("_", "\\_"))).fetchone()

	def s_mab_user_folder_download(self, a):
		row = self.user_file(a("email"), a("name"))
		return (row[4], "application/octet-stream") if row else ("", "text/plain", 404)

	def s_mab_appfolder_file_info(self, a):
		row = self.file_row(a("u")) if a("u") else self.user_file(a("e"), a("f"))
		return json.dumps({"T": row[2], "S": len(row[4]), "V": row[3]}) if row else "fail"

	s__mab_appfolder_file_info = s_mab_appfolder_file_info

	def s__mab_attach_file_info(self, a):
		row = self.file_row(a("u"))
		return json.dumps({"T": row[2], "S": len(row[4]), "N": row[1]}) if row else "fail"

	def s__mab_attach_download_newlib(self, a):
		row = self.file_row(a("u"))
		if row:
			db.execute("update listing set installs=installs+1 where resId=?", (a("u"),))
		return (row[4], "application/octet-stream") if row else ("", "text/plain", 404)

	def s__mab_get_user_library(self, a):
		# t1 and t2 are the two attachment types asked for (images: photos 2 and drawings 4)
		rows = db.execute("select name,id from file where kind='attach' and email=? and type in (?,?) order by mtime desc",
			(a("e").lower(), int(a("t1") or 0), int(a("t2") or 0))).fetchall()
		return json.dumps([{"filename": n, "uuid": i} for n, i in rows])

	def s__mab_attach_lib_folder_list(self, a):
		rows = db.execute("select distinct appid from file where kind='attach' and type=?", (int(a("t1") or 0),)).fetchall()
		return json.dumps([{"appid": i} for (i,) in rows])

	def s__mab_attach_lib_file_list(self, a):
		rows = db.execute("select id,name from file where kind='attach' and appid=?", (a("appid"),)).fetchall()
		return json.dumps([{"uuid": i, "filename": n} for i, n in rows])

	# Google News: the notifications sent through the app that match the search term or the place
	def news(self, path):
		words = path.split("/")
		term = ""
		for marker in ("q", "geo"):
			if marker in words and words.index(marker) + 1 < len(words):
				term = unquote(words[words.index(marker) + 1]).split(",")[0].lower()
		host = "http://" + self.headers.get("Host", "localhost")
		with lock:
			rows = db.execute("select min(_id),title,text,max(sent) from notif group by uuid,title,text order by 4 desc").fetchall()
		items = "".join("<item><title>%s</title><link>%s/news/item/%d</link><description>%s</description>"
			"<guid>%d</guid><pubDate>%s</pubDate></item>" % (escape(t), host, i, escape(x), i, formatdate(s / 1000, usegmt=True))
			for i, t, x, s in rows if term in (t + " " + x).lower())
		return ('<?xml version="1.0" encoding="UTF-8"?><rss version="2.0"><channel><title>News</title>'
			"<link>%s/news</link><description>News</description>%s</channel></rss>" % (host, items))

	def news_item(self, path):
		with lock:
			row = db.execute("select title,text from notif where _id=?", (int(path.rsplit("/", 1)[-1] or 0),)).fetchone()
		return ("<html><body><h1>%s</h1><p>%s</p></body></html>" % (escape(row[0]), escape(row[1])), "text/html") if row else ("", "text/plain", 404)

if __name__ == "__main__":
	store = sys.argv[2] if len(sys.argv) > 2 else os.path.join("target", "server.db")
	os.makedirs(os.path.dirname(store) or ".", exist_ok=True)
	db = sqlite3.connect(store, check_same_thread=False)
	db.executescript(SCHEMA)
	ThreadingHTTPServer(("localhost", int(sys.argv[1]) if len(sys.argv) > 1 else 8765), Handler).serve_forever()
