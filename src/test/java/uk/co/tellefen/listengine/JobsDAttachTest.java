package uk.co.tellefen.listengine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import com.catalistapp.mab.R;

/** Jobs 16, 18 and 20: attach an image from the device; pick a video, PDF or folder from the library. */
@RunWith(RobolectricTestRunner.class)
public class JobsDAttachTest {

	/** The picker, started as AttachmentFragment starts it for an image, hands back the picked one. */
	@Test
	public void pickerReturnsThePickedImageForTheRow() {
		Intent start = new Intent().putExtra("ROWID", 5).putExtra("EXTRAATTACHTYPE", 1).putExtra("IMAGEURI", "");
		MabActivityAttachments picker = Robolectric.buildActivity(MabActivityAttachments.class, start).create().start().resume().get();
		ShadowActivity shadow = shadowOf(picker);
		Intent open = shadow.getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.getAction());
		assertEquals("image/*", open.getType());
		Uri photo = Uri.parse("content://media.example/images/7");
		shadow.receiveResult(open, Activity.RESULT_OK, new Intent().setData(photo));
		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_OK, shadow.getResultCode());
		assertEquals(photo, shadow.getResultIntent().getParcelableExtra("ATTACHEDIMAGEURI"));
		assertEquals(5, shadow.getResultIntent().getIntExtra("ROWID", -1));
	}

	/** The video (211) and PDF (196) buttons of a video and a PDF module open the library for what they pick. */
	@Test
	public void libraryButtonsOpenTheLibraryInTheirOwnModes() {
		int[][] buttons = {{R.id.btn_video_picker, 211, 3, 51}, {R.id.btn_pdf_picker, 196, 2, 65}};
		for (int[] button : buttons) {
			MabActivity app = JobsDTableTest.place(JobsBRunAppTest.newApp("Club"), button[3]).get();
			View rows = JobsBAddModuleTest.moduleProperties(app).getView();
			JobsBAddModuleTest.propertyView(rows, Button.class, button[0], button[1]).performClick();
			Intent library = JobsBRunAppTest.nextOf(app, MabActivityImageLibrary.class);
			assertEquals(button[2], library.getIntExtra("EX_MT", -1));
			assertEquals(ListEngineConfig.MODE_FIRST, library.getIntExtra("EX_LT_THM_OVRIDE", -1));
			// The video and PDF pickers start in the Drive library, under the name the library reads.
			assertTrue(library.getBooleanExtra("EX_IL_DRIVE", false));
		}
	}

	/** The device's photos, as the media store lists them; each opens as a small picture. */
	public static class DevicePhotos extends JobsEAudioTest.ReadOnlyDocuments {
		public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
			MatrixCursor photos = new MatrixCursor(new String[] {"_id", "_data"});
			photos.addRow(new Object[] {7, "/sdcard/DCIM/harbour.jpg"});
			photos.addRow(new Object[] {8, "/sdcard/DCIM/beach.jpg"});
			return photos;
		}

		public String getType(Uri uri) {
			return "image/png";
		}

		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			File picture = new File(getContext().getCacheDir(), "photo.png");
			try (FileOutputStream out = new FileOutputStream(picture)) {
				Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
			} catch (IOException e) {
				throw new FileNotFoundException(e.toString());
			}
			return ParcelFileDescriptor.open(picture, ParcelFileDescriptor.MODE_READ_ONLY);
		}
	}

	/** Job 16: the library, opened for an article's picture insert, lists the device's photos; the picked one is the insert's picture. */
	@Test
	public void libraryListsDevicePhotosAndThePickedOneIsUsed() throws Exception {
		Robolectric.setupContentProvider(DevicePhotos.class, "media");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
		MabActivity app = JobsDTableTest.place(JobsBRunAppTest.newApp("Harbour news"), 53).get();
		View rows = JobsBAddModuleTest.moduleProperties(app).getView();
		JobsBAddModuleTest.propertyView(rows, Button.class, R.id.btn_ma_module_article_insert_capture, 108).performClick();
		ShadowLooper.idleMainLooper();
		ArticleInsertDialog insert = (ArticleInsertDialog) app.getSupportFragmentManager().findFragmentByTag("InsertCaptureDialog");
		insert.getDialog().findViewById(R.id.rb_insert_type_img).performClick();
		insert.getDialog().findViewById(R.id.btn_insert_drive_image_picker).performClick();
		Intent open = JobsBRunAppTest.nextOf(app, MabActivityImageLibrary.class);
		MabActivityImageLibrary library = Robolectric.buildActivity(MabActivityImageLibrary.class, open).setup().visible().get();
		GridView photos = JobsCListsTest.loaded((GridView) library.findViewById(R.id.gv_mab_image_lib));
		assertEquals(2, photos.getAdapter().getCount());
		// Its downloaded pictures, a jpg and a png in the app's cache, are listed in full each time.
		File cache = new File(AppUtils.getCacheFolder(library, false));
		assertTrue(new File(cache, "quay.jpg").createNewFile() && new File(cache, "boats.png").createNewFile());
		for (int type : new int[] {R.id.menu_img_lib_type_cached, R.id.menu_img_lib_type_device, R.id.menu_img_lib_type_cached}) {
			library.onOptionsItemSelected(new RoboMenuItem(type));
			ShadowLooper.idleMainLooper();
			assertEquals(2, JobsCListsTest.loaded((GridView) library.findViewById(R.id.gv_mab_image_lib)).getAdapter().getCount());
		}
		library.onOptionsItemSelected(new RoboMenuItem(R.id.menu_img_lib_type_device));
		photos = JobsCListsTest.loaded((GridView) library.findViewById(R.id.gv_mab_image_lib));
		photos.performItemClick(photos.getAdapter().getView(0, null, photos), 0, 0);
		library.onOptionsItemSelected(new RoboMenuItem(R.id.menu_img_lib_accept));
		shadowOf(app).receiveResult(open, shadowOf(library).getResultCode(), shadowOf(library).getResultIntent());
		ShadowLooper.idleMainLooper();
		((AlertDialog) insert.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		rows.findViewById(R.id.btn_props_dlg_ok).performClick();
		ShadowLooper.idleMainLooper();
		ListDatabase db = AppUtils.openDatabase(new ListDatabase(app), null, null);
		String saved = db.getPropertyText(JobsBAddModuleTest.moduleAt(app), Integer.valueOf(40), 108, 0);
		db.closeDatabase();
		assertEquals("content://media/external/images/media/7", ListItem3.fromJson(new JSONObject(saved)).getContentSource());
	}

	/** The Drive stand-in on a free port with the PDF in the account's Drive, shared with anyone who has the link (put in its store as
	 * README says); the app's setting points at it until the test clears it. */
	private static Process driveWith(File pdf, String account) throws Exception {
		File data = Files.createTempDirectory("drive").toFile();
		assertEquals(0, new ProcessBuilder("python3", "-c", "import sys; sys.dont_write_bytecode = True; sys.path.insert(0, 'stubs/server'); import drive; drive.open_store(sys.argv[1]);"
				+ " f = drive.insert({'title': sys.argv[2].split('/')[-1], 'mimeType': 'application/pdf'}, sys.argv[3], open(sys.argv[2], 'rb').read(), '');"
				+ " drive.insert_permission(f['id'], {'type': 'anyone', 'role': 'reader'}, sys.argv[3])", data.getPath(), pdf.getPath(), account).start().waitFor());
		return drive(data);
	}

	/** The Drive stand-in on a free port with the store in the folder; the app's setting points at it until the test clears it. */
	static Process drive(File data) throws Exception {
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		Process drive = new ProcessBuilder("python3", "stubs/server/drive.py", "--port", String.valueOf(port), "--data", data.getPath())
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		for (int i = 0; i < 100; i++) {
			try (Socket probe = new Socket("localhost", port)) {
				break;
			} catch (IOException notYet) {
				Thread.sleep(50);
			}
		}
		System.setProperty(ServerUrls.DRIVE_KEY, "http://localhost:" + port + "/");
		return drive;
	}

	/** Robolectric has no PdfRenderer, so the host stops where a device opens the document: takes the step and runs the main looper until then. */
	private static void rendererStop(Callable<?> step) throws Exception {
		try {
			step.call();
			for (int i = 0; i < 10; i++) {
				JobsCListsTest.settle();
			}
		} catch (NoSuchMethodError stop) {
			for (StackTraceElement frame : stop.getStackTrace()) {
				if (frame.getClassName().equals("android.graphics.pdf.PdfRenderer") && frame.getMethodName().equals("<init>")) {
					return;
				}
			}
			throw stop;
		}
		throw new AssertionError("the PDF did not reach the renderer");
	}

	/** Job 20: a PDF in the user's Drive, picked from the Drive library for the PDF viewer (module 65), is downloaded by its Drive id
	 * and handed to the renderer. */
	@Test
	public void pdfPickedFromTheDriveLibraryReachesTheRenderer() throws Exception {
		File guide = new File(Files.createTempDirectory("pdf").toFile(), "Guide.pdf");
		Files.write(guide.toPath(), "%PDF-1.4\n%%EOF\n".getBytes());
		Process drive = driveWith(guide, "owner@example.com");
		try {
			Application device = RuntimeEnvironment.getApplication();
			shadowOf(AccountManager.get(device)).addAccount(new Account("owner@example.com", "com.google"));
			shadowOf(device).grantPermissions("android.permission.GET_ACCOUNTS");
			MabActivity app = JobsBAddModuleTest.designWithModule("Club");
			JobsBAddModuleTest.placeModuleOfType(app, R.id.ll_ma_position_1, 65);
			View rows = JobsBAddModuleTest.moduleProperties(app).getView();
			JobsBAddModuleTest.propertyView(rows, Button.class, R.id.btn_pdf_picker, 196).performClick();
			Intent open = JobsBRunAppTest.nextOf(app, MabActivityImageLibrary.class);
			MabActivityImageLibrary library = Robolectric.buildActivity(MabActivityImageLibrary.class, open).setup().visible().get();
			library.onOptionsItemSelected(new RoboMenuItem(R.id.menu_img_lib_type_drive_fldrs));
			GridView files = JobsCListsTest.loaded((GridView) library.findViewById(R.id.gv_mab_image_lib));
			files.performItemClick(files.getAdapter().getView(0, null, files), 0, 0);
			library.onOptionsItemSelected(new RoboMenuItem(R.id.menu_img_lib_accept));
			shadowOf(app).receiveResult(open, shadowOf(library).getResultCode(), shadowOf(library).getResultIntent());
			ShadowLooper.idleMainLooper();
			rows.findViewById(R.id.btn_props_dlg_ok).performClick();
			rendererStop(() -> app.onOptionsItemSelected(new RoboMenuItem(R.id.menu_leave_design_mode)));
			File[] cached = new File(AppUtils.getCacheFolder(app, false)).listFiles((folder, name) -> name.endsWith(".pdf"));
			assertArrayEquals(Files.readAllBytes(guide.toPath()), Files.readAllBytes(cached[0].toPath()));
		} finally {
			System.clearProperty(ServerUrls.DRIVE_KEY);
			drive.destroy();
		}
	}

	/** The device's PDF documents, as the document picker hands them out; their provider gives no file path (_data). */
	public static class PdfDocuments extends JobsEAudioTest.ReadOnlyDocuments {
		static File pdf;

		public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
			MatrixCursor found = new MatrixCursor(columns);
			found.addRow(new Object[columns.length]);
			return found;
		}

		public String getType(Uri uri) {
			return "application/pdf";
		}

		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			return ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_READ_ONLY);
		}
	}

	/** Job 20: a PDF picked from the device's documents for the page module (50) is opened through its content: address and reaches the renderer. */
	@Test
	public void pageModuleOpensAPickedDocumentWithoutAPath() throws Exception {
		PdfDocuments.pdf = new File(Files.createTempDirectory("pdf").toFile(), "Guide.pdf");
		Files.write(PdfDocuments.pdf.toPath(), "%PDF-1.4\n%%EOF\n".getBytes());
		Robolectric.setupContentProvider(PdfDocuments.class, "documents.example");
		MabActivity app = JobsDTableTest.run(JobsDTableTest.place(JobsBRunAppTest.newApp("Club"), 50));
		ShadowLooper.idleMainLooper();
		ShadowActivity.IntentForResult pick = shadowOf(app).getNextStartedActivityForResult();
		MabActivityAttachments picker = Robolectric.buildActivity(MabActivityAttachments.class, pick.intent).setup().get();
		shadowOf(picker).receiveResult(shadowOf(picker).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://documents.example/pdf/1")));
		rendererStop(() -> {
			shadowOf(app).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
			return null;
		});
	}
}
