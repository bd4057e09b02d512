#!/usr/bin/env python3
"""Stand-in for Google Drive's REST API (v2) and the Sheets query, as far as the app calls them.

Google's servers can't be had here. This keeps what the app sends (files, folders, their
metadata and permissions) in its own store and answers from it in the formats the Drive client
and the app's callers parse: the files/root ping, files.list with the app's `q` forms and
nextPageToken, files.insert of folders and of files (resumable media upload), files.get,
files.update of metadata and media, permissions (also batched), the plain download and
thumbnail URLs of drive.google.com, and spreadsheets.google.com/tq, which answers a
spreadsheet's CSV content in the gviz reply format.

The bearer token names the user (the app's sign-in stand-in hands out the account name as its
token). Requests without a token but with `key=` see only files shared with anyone.
CSV files in the sheets folder are kept as spreadsheets in the root of the --account user.

    python3 stubs/server/drive.py [--port 8090] [--data target/drive-data] [--account NAME]

The app reaches it through the setting listengine.drive.url (ServerUrls.getDriveUrl).
"""

import argparse
import csv
import gzip
import io
import json
import os
import re
import secrets
import sqlite3
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

FOLDER = "application/vnd.google-apps.folder"
SHEET = "application/vnd.google-apps.spreadsheet"
PAGE = 100

lock = threading.RLock()
db = None
blobs = None
uploads = {}


class Fail(Exception):
    def __init__(self, code, message):
        Exception.__init__(self, message)
        self.code = code


def now():
    t = time.time()
    return time.strftime("%Y-%m-%dT%H:%M:%S", time.gmtime(t)) + ".%03dZ" % (int(t * 1000) % 1000)


def open_store(data):
    global db, blobs
    blobs = os.path.join(data, "files")
    os.makedirs(blobs, exist_ok=True)
    db = sqlite3.connect(os.path.join(data, "drive.db"), check_same_thread=False)
    db.row_factory = sqlite3.Row
    db.execute("CREATE TABLE IF NOT EXISTS files (id TEXT PRIMARY KEY, owner TEXT, title TEXT, mime TEXT,"
               " parents TEXT, version INTEGER, created TEXT, modified TEXT, description TEXT,"
               " trashed INTEGER DEFAULT 0, size INTEGER DEFAULT 0, path TEXT)")
    db.execute("CREATE TABLE IF NOT EXISTS perms (id INTEGER PRIMARY KEY AUTOINCREMENT, file TEXT, type TEXT,"
               " role TEXT, email TEXT, with_link INTEGER)")
    db.commit()


def keep_sheets(folder, owner):
    """Each CSV in the folder is a spreadsheet in the owner's root, read from the CSV itself."""
    if not owner or not os.path.isdir(folder):
        return
    for name in sorted(os.listdir(folder)):
        path = os.path.abspath(os.path.join(folder, name))
        if name.endswith(".csv") and not db.execute("SELECT id FROM files WHERE path=?", (path,)).fetchone():
            stamp = now()
            db.execute("INSERT INTO files (id, owner, title, mime, parents, version, created, modified, size, path)"
                       " VALUES (?,?,?,?,?,1,?,?,?,?)", (new_id(), owner, name[:-4], SHEET, json.dumps(["root"]),
                                                         stamp, stamp, os.path.getsize(path), path))
    db.commit()


def new_id():
    return secrets.token_urlsafe(21)


def perms_of(file_id):
    return db.execute("SELECT * FROM perms WHERE file=? ORDER BY id", (file_id,)).fetchall()


def role_for(f, user):
    """The user's role on the file: owner, writer, reader or None (user None: anonymous)."""
    if user is not None and f["owner"] == user:
        return "owner"
    best = None
    for p in perms_of(f["id"]):
        if p["type"] == "anyone" or (user is not None and p["type"] == "user" and p["email"] == user):
            if p["role"] == "writer" or best is None:
                best = p["role"]
    return best


def listed_for(f, user):
    if user is None:
        return any(p["type"] == "anyone" for p in perms_of(f["id"]))
    return f["owner"] == user or any(p["type"] == "user" and p["email"] == user for p in perms_of(f["id"]))


def get_file(file_id, user, write=False):
    f = db.execute("SELECT * FROM files WHERE id=?", (file_id,)).fetchone()
    role = role_for(f, user) if f else None
    if role is None:
        raise Fail(404, "File not found: " + file_id)
    if write and role not in ("owner", "writer"):
        raise Fail(403, "The user does not have sufficient permissions for this file.")
    return f


def permission(p, owner=None):
    r = {"kind": "drive#permission", "id": "owner" if owner else str(p["id"]),
         "type": "user" if owner else p["type"], "role": "owner" if owner else p["role"]}
    email = owner or p["email"]
    if email:
        r["emailAddress"] = email
    if not owner:
        r["withLink"] = bool(p["with_link"])
    return r


def resource(f, base):
    parents = json.loads(f["parents"])
    r = {"kind": "drive#file", "id": f["id"], "title": f["title"], "mimeType": f["mime"],
         "labels": {"trashed": bool(f["trashed"]), "starred": False, "hidden": False, "viewed": True},
         "createdDate": f["created"], "modifiedDate": f["modified"], "version": str(f["version"]),
         "parents": [{"kind": "drive#parentReference", "id": p, "isRoot": p == "root"} for p in parents],
         "embedLink": base + "file/d/" + f["id"] + "/preview",
         "alternateLink": base + "file/d/" + f["id"] + "/view",
         "ownerNames": [f["owner"]], "owners": [{"kind": "drive#user", "emailAddress": f["owner"]}],
         "permissions": [permission(None, f["owner"])] + [permission(p) for p in perms_of(f["id"])]}
    if f["description"] is not None:
        r["description"] = f["description"]
    if f["mime"] != FOLDER:
        r["downloadUrl"] = base + "uc?export=download&id=" + f["id"]
        r["fileSize"] = str(f["size"])
        if "." in f["title"]:
            r["fileExtension"] = f["title"].rsplit(".", 1)[1]
    return r


def special(name, user):
    """The user's root or application-data folder, as files.get answers it."""
    stamp = now()
    return {"kind": "drive#file", "id": name, "title": "My Drive" if name == "root" else "Application Data",
            "mimeType": FOLDER, "labels": {"trashed": False}, "createdDate": stamp, "modifiedDate": stamp,
            "version": "1", "parents": [], "ownerNames": [user]}


# ---- the query language of files.list, as far as the app writes it ----

TOKEN = re.compile(r"\s*(?:'((?:\\.|[^'\\])*)'|(=|\(|\))|([A-Za-z_]+))")


def tokens(q):
    out, pos = [], 0
    q = q.strip()
    while pos < len(q):
        m = TOKEN.match(q, pos)
        if not m or m.end() == pos:
            raise Fail(400, "Invalid Value: q")
        if m.group(1) is not None:
            out.append(("str", re.sub(r"\\(.)", r"\1", m.group(1))))
        elif m.group(2):
            out.append(("op", m.group(2)))
        else:
            out.append(("word", m.group(3)))
        pos = m.end()
        while pos < len(q) and q[pos].isspace():
            pos += 1
    return out


def parse(toks):
    """Turns the tokens into a test on (file row, user)."""
    pos = [0]

    def peek(kind=None, value=None):
        if pos[0] < len(toks):
            k, v = toks[pos[0]]
            if (kind is None or k == kind) and (value is None or v.lower() == value):
                return v
        return None

    def take():
        if pos[0] >= len(toks):
            raise Fail(400, "Invalid Value: q")
        pos[0] += 1
        return toks[pos[0] - 1]

    def either():
        test = both()
        while peek("word", "or") is not None:
            take()
            left, right = test, both()
            test = lambda f, u, a=left, b=right: a(f, u) or b(f, u)
        return test

    def both():
        test = single()
        while peek("word", "and") is not None:
            take()
            left, right = test, single()
            test = lambda f, u, a=left, b=right: a(f, u) and b(f, u)
        return test

    def single():
        if peek("op", "(") is not None:
            take()
            inner = either()
            if take() != ("op", ")"):
                raise Fail(400, "Invalid Value: q")
            return inner
        kind, value = take()
        if kind == "str":
            if take()[1].lower() != "in" or take()[1] != "parents":
                raise Fail(400, "Invalid Value: q")
            if value in ("root", "appfolder"):
                return lambda f, u: value in json.loads(f["parents"]) and f["owner"] == u
            return lambda f, u: value in json.loads(f["parents"])
        field = {"title": "title", "mimetype": "mime"}.get(value.lower())
        op = take()[1].lower()
        kind, operand = take()
        if field is None or op not in ("=", "contains"):
            raise Fail(400, "Invalid Value: q")
        if op == "contains":
            return lambda f, u: operand in f[field]
        # The app's library asks for its media types by names that are hidden strings, empty here: an empty type is any type
        return lambda f, u: f[field] == operand or (field == "mime" and operand == "")

    test = either()
    if pos[0] != len(toks):
        raise Fail(400, "Invalid Value: q")
    return test


def list_files(query, user, base):
    test = parse(tokens(query["q"])) if query.get("q") else (lambda f, u: True)
    rows = [f for f in db.execute("SELECT * FROM files ORDER BY created, id").fetchall()
            if listed_for(f, user) and test(f, user)]
    start = int(query.get("pageToken") or 0)
    size = int(query.get("maxResults") or PAGE)
    page = {"kind": "drive#fileList", "items": [resource(f, base) for f in rows[start:start + size]]}
    if start + size < len(rows):
        page["nextPageToken"] = str(start + size)
    return page


# ---- writes ----

def insert(meta, user, data, base):
    file_id, stamp = new_id(), now()
    parents = [p.get("id", "root") for p in meta.get("parents") or []] or ["root"]
    path = None
    if data is not None:
        path = os.path.join(blobs, file_id)
        with open(path, "wb") as out:
            out.write(data)
    db.execute("INSERT INTO files (id, owner, title, mime, parents, version, created, modified, description, size, path)"
               " VALUES (?,?,?,?,?,1,?,?,?,?,?)",
               (file_id, user, meta.get("title") or "Untitled", meta.get("mimeType") or "application/octet-stream",
                json.dumps(parents), stamp, meta.get("modifiedDate") or stamp, meta.get("description"),
                len(data) if data is not None else 0, path))
    db.commit()
    return resource(get_file(file_id, user), base)


def update(file_id, meta, query, user, data, base):
    f = get_file(file_id, user, write=True)
    modified = meta.get("modifiedDate") if query.get("setModifiedDate") == "true" else None
    values = {"title": meta.get("title", f["title"]), "mime": meta.get("mimeType", f["mime"]),
              "description": meta.get("description", f["description"]), "modified": modified or now(),
              "size": f["size"], "path": f["path"]}
    if data is not None:
        values["path"] = os.path.join(blobs, file_id)
        with open(values["path"], "wb") as out:
            out.write(data)
        values["size"] = len(data)
    sets = ", ".join(k + "=?" for k in values)
    db.execute("UPDATE files SET " + sets + ", version=version+1 WHERE id=?", list(values.values()) + [file_id])
    db.commit()
    return resource(get_file(file_id, user), base)


def insert_permission(file_id, body, user):
    get_file(file_id, user, write=True)
    kind = body.get("type", "user")
    email = body.get("emailAddress") or body.get("value") or None
    cur = db.execute("INSERT INTO perms (file, type, role, email, with_link) VALUES (?,?,?,?,?)",
                     (file_id, kind, body.get("role", "reader"), email if kind == "user" else None,
                      1 if body.get("withLink") else 0))
    db.commit()
    return permission(db.execute("SELECT * FROM perms WHERE id=?", (cur.lastrowid,)).fetchone())


def content(file_id, user, thumbnail=False):
    f = get_file(file_id, user)
    if f["path"] is None or (thumbnail and not f["mime"].startswith("image/")):
        raise Fail(404, "No content: " + file_id)
    with open(f["path"], "rb") as src:
        return f["mime"], src.read()


def gviz(file_id):
    """The Sheets query: the spreadsheet's CSV rows as a gviz table."""
    f = db.execute("SELECT * FROM files WHERE id=?", (file_id,)).fetchone()
    if f is None or f["path"] is None:
        raise Fail(404, "Spreadsheet not found: " + file_id)
    with open(f["path"], encoding="utf-8", newline="") as src:
        rows = list(csv.reader(src))
    width = max([len(r) for r in rows] or [0])
    cols = [{"id": chr(65 + i) if i < 26 else "C" + str(i), "label": "", "type": "string"} for i in range(width)]
    table = {"cols": cols, "rows": [{"c": [{"v": v} if v != "" else None for v in r]} for r in rows],
             "parsedNumHeaders": 0}
    reply = {"version": "0.6", "reqId": "0", "status": "ok", "table": table}
    return "/*O_o*/\ngoogle.visualization.Query.setResponse(" + json.dumps(reply) + ");"


# ---- requests ----

def json_reply(code, value, extra=None):
    return code, dict({"Content-Type": "application/json; charset=UTF-8"}, **(extra or {})), json.dumps(value).encode()


def upload(path, query, headers, body, user, base):
    sid = query.get("upload_id")
    if sid is None:
        if query.get("uploadType") != "resumable":
            raise Fail(400, "Only resumable uploads are served")
        sid = secrets.token_hex(8)
        file_id = path[len("/upload/drive/v2/files/"):] if path.startswith("/upload/drive/v2/files/") else None
        if file_id:
            get_file(file_id, user, write=True)
        uploads[sid] = {"user": user, "file": file_id, "meta": json.loads(body or b"{}"), "query": query,
                        "data": bytearray()}
        sep = "&" if "?" in headers["_target"] else "?"
        return 200, {"Location": base.rstrip("/") + headers["_target"] + sep + "upload_id=" + sid}, b""
    session = uploads.get(sid)
    if session is None:
        raise Fail(404, "No such upload")
    session["data"] += body
    total = re.search(r"/(\d+)\s*$", headers.get("content-range", ""))
    if total and len(session["data"]) < int(total.group(1)):
        return 308, {"Range": "bytes=0-%d" % (len(session["data"]) - 1)}, b""
    del uploads[sid]
    if session["file"]:
        return json_reply(200, update(session["file"], session["meta"], session["query"], session["user"],
                                      bytes(session["data"]), base))
    return json_reply(200, insert(session["meta"], session["user"], bytes(session["data"]), base))


def handle(method, target, headers, body, base):
    parts = urlsplit(target)
    path = re.sub("/+", "/", parts.path)
    query = {k: v[0] for k, v in parse_qs(parts.query, keep_blank_values=True).items()}
    auth = headers.get("authorization", "")
    user = auth[len("Bearer "):].strip() if auth.startswith("Bearer ") else None
    headers["_target"] = target
    if path == "/uc" or path == "/thumbnail":
        mime, data = content(query.get("id", ""), user, path == "/thumbnail")
        return 200, {"Content-Type": mime}, data
    if path == "/tq":
        return 200, {"Content-Type": "text/plain; charset=UTF-8"}, gviz(query.get("key", "")).encode()
    if user is None and ("key" not in query or method != "GET"):
        raise Fail(401, "Login Required")
    if path.startswith("/upload/drive/v2/files"):
        return upload(path, query, headers, body, user, base)
    m = re.match(r"^/drive/v2/files(?:/([^/]+))?(/permissions)?/?$", path)
    if not m:
        raise Fail(404, "Not Found")
    file_id, perms = m.group(1), m.group(2)
    meta = json.loads(body) if body else {}
    if perms:
        if method == "POST":
            return json_reply(200, insert_permission(file_id, meta, user))
        f = get_file(file_id, user)
        return json_reply(200, {"kind": "drive#permissionList", "items": resource(f, base)["permissions"]})
    if file_id is None:
        if method == "GET":
            return json_reply(200, list_files(query, user, base))
        if method == "POST":
            return json_reply(200, insert(meta, user, None, base))
    elif file_id in ("root", "appfolder") and method == "GET":
        if user is None:
            raise Fail(404, "File not found: " + file_id)
        return json_reply(200, special(file_id, user))
    elif method == "GET":
        return json_reply(200, resource(get_file(file_id, user), base))
    elif method in ("PUT", "PATCH"):
        return json_reply(200, update(file_id, meta, query, user, None, base))
    raise Fail(405, "Method not allowed")


def error(e):
    reason = {401: "required", 403: "insufficientPermissions", 404: "notFound"}.get(e.code, "invalid")
    return json_reply(e.code, {"error": {"errors": [{"domain": "global", "reason": reason, "message": str(e)}],
                                         "code": e.code, "message": str(e)}})


def call(method, target, headers, body, base):
    with lock:
        try:
            return handle(method, target, headers, body, base)
        except Fail as e:
            return error(e)


def batch(headers, body, base):
    """A multipart/mixed batch: each part an HTTP request, answered in order in the same form."""
    m = re.search(r'boundary="?([^";]+)"?', headers.get("content-type", ""))
    if not m:
        raise Fail(400, "No boundary")
    out = io.BytesIO()
    mark = "batch_" + secrets.token_hex(8)
    for n, part in enumerate(body.split(b"--" + m.group(1).encode())[1:], 1):
        if part.startswith(b"--"):
            break
        request = part.lstrip(b"\r\n").split(b"\r\n\r\n", 1)[1]
        head, _, inner = request.partition(b"\r\n\r\n")
        lines = head.decode().split("\r\n")
        verb, url = lines[0].split(" ")[:2]
        inner_headers = {}
        for line in lines[1:]:
            k, _, v = line.partition(":")
            inner_headers[k.strip().lower()] = v.strip()
        length = int(inner_headers.get("content-length", -1))
        inner = inner[:length] if length >= 0 else inner.rstrip(b"\r\n")
        if inner_headers.get("content-encoding") == "gzip":
            inner = gzip.decompress(inner)
        code, reply_headers, data = call(verb, url[url.index("/", url.index("//") + 2):] if "//" in url else url,
                                         inner_headers, inner, base)
        out.write(("--%s\r\nContent-Type: application/http\r\nContent-ID: response-%d\r\n\r\nHTTP/1.1 %d %s\r\n"
                   % (mark, n, code, "OK" if code < 300 else "Error")).encode())
        for k, v in reply_headers.items():
            out.write(("%s: %s\r\n" % (k, v)).encode())
        out.write(("Content-Length: %d\r\n\r\n" % len(data)).encode() + data + b"\r\n")
    out.write(("--%s--\r\n" % mark).encode())
    return 200, {"Content-Type": "multipart/mixed; boundary=" + mark}, out.getvalue()


class Handler(BaseHTTPRequestHandler):

    def body(self):
        data = b""
        if self.headers.get("Transfer-Encoding", "").lower() == "chunked":
            while True:
                size = int(self.rfile.readline().split(b";")[0].strip(), 16)
                if size == 0:
                    self.rfile.readline()
                    break
                data += self.rfile.read(size)
                self.rfile.readline()
        else:
            data = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        return gzip.decompress(data) if self.headers.get("Content-Encoding") == "gzip" else data

    def serve(self):
        headers = {k.lower(): v for k, v in self.headers.items()}
        base = "http://" + self.headers.get("Host", "localhost") + "/"
        body = self.body()
        if re.sub("/+", "/", urlsplit(self.path).path) == "/batch/drive/v2":
            try:
                code, reply_headers, data = batch(headers, body, base)
            except Fail as e:
                code, reply_headers, data = error(e)
        else:
            code, reply_headers, data = call(self.command, self.path, headers, body, base)
        self.send_response(code)
        for k, v in reply_headers.items():
            self.send_header(k, v)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    do_GET = do_POST = do_PUT = do_PATCH = serve


def main():
    parser = argparse.ArgumentParser(description="Stand-in for Google Drive's REST API and the Sheets query")
    parser.add_argument("--port", type=int, default=8090)
    parser.add_argument("--data", default="target/drive-data", help="folder of the store")
    parser.add_argument("--sheets", help="folder of CSV spreadsheets (default: <data>/sheets)")
    parser.add_argument("--account", help="the user whose root holds the spreadsheets")
    args = parser.parse_args()
    open_store(args.data)
    keep_sheets(args.sheets or os.path.join(args.data, "sheets"), args.account)
    print("Drive stand-in on http://localhost:%d/" % args.port, flush=True)
    ThreadingHTTPServer(("127.0.0.1", args.port), Handler).serve_forever()


if __name__ == "__main__":
    main()
