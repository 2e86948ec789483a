/*
 * Tests NewPersonActivity, the form that adds or edits a person. It covers opening the form from
 * MainActivity's add button or a row tap, OK and cancel, how the date picker maps to the stored
 * birthday, and picking a picture with the permission check, scaling and EXIF rotation. The
 * gallery is faked by the Gallery content provider registered under "test.gallery". Its static
 * path field tells it which file to report, and pick feeds back a Uri under that authority as the
 * result of the form's pick request. After OK, the tests hand the form's result intent to
 * MainActivity themselves, and reloaded waits for the list to refresh.
 */
package com.rallenex.parabenslite;

import static com.rallenex.parabenslite.MainActivityTest.addPerson;
import static com.rallenex.parabenslite.MainActivityTest.loadedList;
import static com.rallenex.parabenslite.PeopleListTest.names;
import static com.rallenex.parabenslite.PeopleListTest.reloaded;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import com.rallenex.parabenslite.entity.Person;
import com.rallenex.parabenslite.sqlite.PersonOpenHelper;
import com.rallenex.parabenslitelite.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class PersonFormTest {

	/**
	 * Holds the generated image files; JUnit deletes them after each test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Answers the gallery's Uri with the MediaStore DATA column of one picture file. */
	public static class Gallery extends ContentProvider {
		/**
		 * Static because Robolectric creates the provider instance itself; the path must be set
		 * before a query runs.
		 */
		static String path;

		@Override public boolean onCreate() { return true; }
		/**
		 * Ignores the Uri and the selection and returns one row for whatever columns are asked, so
		 * any column the form reads, such as the DATA column, yields path. The write operations
		 * are no-ops.
		 */
		@Override public Cursor query(Uri uri, String[] columns, String s, String[] a, String o) {
			MatrixCursor cursor = new MatrixCursor(columns);
			cursor.addRow(new Object[] {path});
			return cursor;
		}
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues v) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	static PersonOpenHelper db() {
		return new PersonOpenHelper(RuntimeEnvironment.getApplication(), null, null, 1);
	}

	static NewPersonActivity form(Intent intent) {
		return Robolectric.buildActivity(NewPersonActivity.class, intent).setup().get();
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static String field(Activity a, int id) {
		return ((EditText) a.findViewById(id)).getText().toString();
	}

	/**
	 * Requires the picture button's drawable to be a BitmapDrawable; any other drawable type fails
	 * the cast.
	 */
	static Bitmap shown(NewPersonActivity form) {
		return ((BitmapDrawable) ((ImageButton) form.findViewById(R.id.ibPicture)).getDrawable()).getBitmap();
	}

	/** Picks the file as the gallery would, after the picture button opened the pick. */
	static void pick(NewPersonActivity form, File file) {
		// Must run after the picture button click, so that getNextStartedActivityForResult returns
		// the pick request. The request is checked to be ACTION_PICK on the external images Uri,
		// and then RESULT_OK is delivered with a content Uri that Gallery.query answers regardless
		// of its path.
		Gallery.path = file.getAbsolutePath();
		Robolectric.setupContentProvider(Gallery.class, "test.gallery");
		ShadowActivity.IntentForResult pick = shadowOf(form).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
		shadowOf(form).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://test.gallery/images/7")));
	}

	File image(String name, int width, int height) throws Exception {
		// Writes a blank image of the given size with ImageIO, as PNG when the name ends in "png"
		// and as JPEG otherwise.
		File file = folder.newFile(name);
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), name.endsWith("png") ? "png" : "jpg", file);
		return file;
	}

	@Test
	public void addButtonOpensFormAndOkStoresPersonShownOnReturn() throws Exception {
		addPerson("Ana", "1990-03-07");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = loadedList(main);

		main.findViewById(R.id.action_add).performClick();
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(NewPersonActivity.class.getName(), open.getComponent().getClassName());
		NewPersonActivity form = form(open);
		type(form, R.id.etName, "Bruno");
		((DatePicker) form.findViewById(R.id.dpBirthday)).updateDate(1985, 10, 20);
		type(form, R.id.etEmail0, "bruno@example.com");
		type(form, R.id.etEmail1, "b@example.org");
		type(form, R.id.etPhone0, "912345678");
		type(form, R.id.etPhone1, "0213");
		type(form, R.id.etMessage, "Parabens!");
		form.findViewById(R.id.buttonNPOK).performClick();

		assertTrue(form.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
		// The result intent carries the extra "update"; main receives it to reload.
		assertEquals("update", shadowOf(form).getResultIntent().getStringExtra("update"));
		Object old = list.getAdapter();
		// Robolectric does not deliver results between activities, so the form's result is
		// replayed into main by hand.
		shadowOf(main).receiveResult(open, Activity.RESULT_OK, shadowOf(form).getResultIntent());
		assertEquals(Arrays.asList("Ana", "Bruno"), names(reloaded(main, old)));
		Person bruno = db().getByName("Bruno").get(0);
		assertEquals("1985-11-20|bruno@example.com|b@example.org|912345678|0213|Parabens!", bruno.getBirthday() + "|"
				+ bruno.getEmail0() + "|" + bruno.getEmail1() + "|" + bruno.getPhone0() + "|" + bruno.getPhone1() + "|" + bruno.getMessage());
		assertNull(bruno.getPicture());
	}

	@Test
	public void emptyNameOrCancelStoresNothing() throws Exception {
		addPerson("Ana", "1990-03-07");
		NewPersonActivity form = form(new Intent(RuntimeEnvironment.getApplication(), NewPersonActivity.class));
		type(form, R.id.etEmail0, "x@example.com");
		form.findViewById(R.id.buttonNPOK).performClick();
		assertEquals("Please enter the name.", ShadowToast.getTextOfLatestToast());
		assertFalse(form.isFinishing());
		assertEquals(1, db().getPeopleByName().size());

		type(form, R.id.etName, "Bruno");
		form.findViewById(R.id.buttonNPCancel).performClick();
		assertTrue(form.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(form).getResultCode());
		assertEquals(1, db().getPeopleByName().size());
	}

	@Test
	public void tappingRowOpensFilledFormAndOkUpdatesItKeepingPicture() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 4x4 PNG is stored as Ana's picture. Editing other fields must keep exactly these
		// bytes.
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		Person ana = new Person();
		ana.setName("Ana");
		ana.setBirthday("1990-03-07");
		ana.setEmail0("ana@example.com");
		ana.setPhone0("912345678");
		ana.setMessage("Hi");
		ana.setPicture(png.toByteArray());
		db().addPerson(ana);
		addPerson("Bruno", "1985-11-20");
		PeopleListTest.orderBy("Name");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = loadedList(main);

		// Ana is first in name order. The tap starts the form with the "id" extra, which is read
		// back below.
		shadowOf(list).performItemClick(0);
		Intent open = shadowOf(main).getNextStartedActivity();
		NewPersonActivity form = form(open);
		DatePicker date = (DatePicker) form.findViewById(R.id.dpBirthday);
		// The picker shows month 2 for March because its months are zero-based.
		assertEquals("Ana|1990-2-7|ana@example.com|912345678|Hi", field(form, R.id.etName) + "|" + date.getYear() + "-"
				+ date.getMonth() + "-" + date.getDayOfMonth() + "|" + field(form, R.id.etEmail0) + "|"
				+ field(form, R.id.etPhone0) + "|" + field(form, R.id.etMessage));
		type(form, R.id.etName, "Ana Maria");
		type(form, R.id.etPhone1, "0213");
		form.findViewById(R.id.buttonNPOK).performClick();

		Object old = list.getAdapter();
		shadowOf(main).receiveResult(open, Activity.RESULT_OK, shadowOf(form).getResultIntent());
		assertEquals(Arrays.asList("Ana Maria", "Bruno"), names(reloaded(main, old)));
		Person stored = db().getPersonById(open.getIntExtra("id", -1));
		assertEquals("Ana Maria|1990-03-07|0213", stored.getName() + "|" + stored.getBirthday() + "|" + stored.getPhone1());
		assertArrayEquals(png.toByteArray(), stored.getPicture());
	}

	@Test
	public void yearlessBirthdayOpensAsYear2000AndNoPictureStaysNone() throws Exception {
		addPerson("Eva", "11-20");
		int id = db().getPeopleByName().get(0).getId();
		NewPersonActivity form = form(new Intent(RuntimeEnvironment.getApplication(), NewPersonActivity.class).putExtra("id", id));
		DatePicker date = (DatePicker) form.findViewById(R.id.dpBirthday);
		// The yearless "11-20" opens as year 2000 with month 10. Saving without changes therefore
		// writes the year into the stored birthday.
		assertEquals("2000-10-20", date.getYear() + "-" + date.getMonth() + "-" + date.getDayOfMonth());

		form.findViewById(R.id.buttonNPOK).performClick();
		Person stored = db().getPersonById(id);
		assertEquals("2000-11-20", stored.getBirthday());
		assertNull(stored.getPicture());
		// OK on a form opened with an id updates that row instead of inserting, so the count stays
		// at one.
		assertEquals(1, db().getPeopleByName().size());
	}

	@Test
	public void grantedPictureButtonPicksImageShownAndStoredOnOk() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		NewPersonActivity form = form(new Intent(RuntimeEnvironment.getApplication(), NewPersonActivity.class));

		form.findViewById(R.id.ibPicture).performClick();
		pick(form, image("face.png", 512, 512));

		// The 512x512 image is shown as 128x128 and the button is tagged "changed"; the stored
		// bytes decode to the same size.
		assertEquals("128x128 changed", shown(form).getWidth() + "x" + shown(form).getHeight() + " "
				+ form.findViewById(R.id.ibPicture).getTag());
		type(form, R.id.etName, "Carla");
		form.findViewById(R.id.buttonNPOK).performClick();
		byte[] stored = db().getByName("Carla").get(0).getPicture();
		Bitmap bitmap = BitmapFactory.decodeByteArray(stored, 0, stored.length);
		assertEquals("128x128", bitmap.getWidth() + "x" + bitmap.getHeight());
	}

	@Test
	public void pictureButtonAsksForTheStoragePermissionItChecks() throws Exception {
		NewPersonActivity form = form(new Intent(RuntimeEnvironment.getApplication(), NewPersonActivity.class));
		form.findViewById(R.id.ibPicture).performClick();

		// Without a grant the click requests the permission, which Robolectric records as an
		// ACTION_REQUEST_PERMISSIONS start. After granting, the result callback is called
		// directly, and the form only asks the user to try again, so a second click is needed to
		// start the pick. The failure message includes the last requested permissions, to show
		// what was asked when no pick was started.
		ShadowActivity.PermissionsRequest asked = shadowOf(form).getLastRequestedPermission();
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(form).getNextStartedActivityForResult().intent.getAction());
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
		form.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		assertEquals("Permission granted. Please try again.", ShadowToast.getTextOfLatestToast());

		form.findViewById(R.id.ibPicture).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(form).getNextStartedActivityForResult();
		assertEquals("asked " + Arrays.toString(shadowOf(form).getLastRequestedPermission().requestedPermissions),
				Intent.ACTION_PICK, pick == null ? null : pick.intent.getAction());
		assertEquals(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE), Arrays.asList(asked.requestedPermissions));
	}

	@Test
	public void exifOrientationTurnsThePickedImage() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		File photo = image("photo.jpg", 512, 256);
		// Tags the 512x256 landscape JPEG with a 90-degree EXIF orientation.
		ExifInterface exif = new ExifInterface(photo.getAbsolutePath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();
		NewPersonActivity form = form(new Intent(RuntimeEnvironment.getApplication(), NewPersonActivity.class));

		form.findViewById(R.id.ibPicture).performClick();
		pick(form, photo);

		// The result is taller than it is wide, the reverse of the file, which shows the rotation
		// was applied before display.
		assertEquals("128x256", shown(form).getWidth() + "x" + shown(form).getHeight());
	}
}
