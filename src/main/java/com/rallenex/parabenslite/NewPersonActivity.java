/*
 * Shows a form for creating a contact or editing a stored one, and fills it from the database when
 * the launching intent carries an id other than -1. Tapping the picture either opens the gallery
 * picker or asks for storage read permission. The picked image comes back through
 * onActivityResult, is rotated by its EXIF orientation, and tags the button "changed". OK builds a
 * new Person from the form and encodes the picture as PNG only when that tag is set, or otherwise
 * keeps the stored picture when editing. It then inserts or updates depending on whether a record
 * was loaded, and returns RESULT_OK with an "update" extra.
 */
package com.rallenex.parabenslite;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.rallenex.parabenslite.entity.Person;
import com.rallenex.parabenslite.sqlite.PersonOpenHelper;
import com.rallenex.parabenslite.util.Util;
import com.rallenex.parabenslitelite.R;

import java.io.ByteArrayOutputStream;
import java.text.ParseException;

public class NewPersonActivity extends AppCompatActivity {

	/**
	 * Record loaded for editing. It stays null for a new contact or a failed lookup, and that null
	 * is what makes OK insert instead of update.
	 */
	private Person person;
	private PersonOpenHelper db;

    /**
     * Request code for the gallery pick, matched in onActivityResult.
     */
    private static int RESULT_LOAD_IMAGE = 1;

    private ImageButton ibPicture;
    private EditText etEmail0, etEmail1, etPhone0, etPhone1;

    /**
     * Request code for the storage permission prompt, matched in onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE_ASK_PERMISSIONS = 123;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_person_activity);

        ibPicture = findViewById(R.id.ibPicture);
        etEmail0 = findViewById(R.id.etEmail0);
        etEmail1 = findViewById(R.id.etEmail1);
        etPhone0 = findViewById(R.id.etPhone0);
        etPhone1 = findViewById(R.id.etPhone1);
		
		// One helper serves the whole activity: it is closed after the load here and reopened by
		// getWritableDatabase on each save.
		db = new PersonOpenHelper(this, null, null, 1);
		
		Bundle b = getIntent().getExtras();
		if(b != null) {
			// getInt yields 0 when the key is absent, so a bundle without "id" still leads to a
			// lookup of id 0.
			int id = b.getInt("id");
			if (id!=-1){
				this.db.getWritableDatabase();

				try {
					person = db.getPersonById(id);
				} catch (ParseException e1) {
					e1.printStackTrace();
				}
				if (this.person != null) {
					EditText etName = findViewById(R.id.etName);
					etName.setText(person.getName());

					DatePicker dpBirthday = findViewById(R.id.dpBirthday);

					// Birthday is stored as yyyy-MM-dd, or MM-dd without a year
					String[] birthday = person.getBirthday().split("-");
					if(birthday.length==3){
						// DatePicker months start at zero, so "1990-07-15" becomes
						// updateDate(1990, 6, 15).
						dpBirthday.updateDate(Integer.parseInt(birthday[0]), Integer.parseInt(birthday[1])-1, Integer.parseInt(birthday[2]));
					}else{
						// Without a year the picker is set to 2000, e.g. "07-15" becomes (2000, 6,
						// 15), and a later save stores the full "2000-07-15".
						dpBirthday.updateDate(2000, Integer.parseInt(birthday[0])-1, Integer.parseInt(birthday[1]));
					}					

                    etEmail0.setText(person.getEmail0());
                    etEmail1.setText(person.getEmail1());
                    etPhone0.setText(person.getPhone0());
                    etPhone1.setText(person.getPhone1());

					EditText message = findViewById(R.id.etMessage);
					message.setText(person.getMessage());

					// The stored picture is only displayed here and the tag is left alone, so the
					// save path reuses the original bytes unless a new image is picked.
					if (this.person.getPicture() != null) {
						byte[] blob = this.person.getPicture();
						Bitmap initBmp = BitmapFactory.decodeByteArray(blob, 0,
								blob.length);
						this.ibPicture.setImageBitmap(initBmp);
					}

				}
				db.close();
			}
		}

        ibPicture.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Permission is checked on every tap rather than once at startup.
                int permissionCheck = ContextCompat.checkSelfPermission(getApplicationContext(),
                        Manifest.permission.READ_EXTERNAL_STORAGE);

                if (permissionCheck == PackageManager.PERMISSION_GRANTED)
                {
                    Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

                    startActivityForResult(i, RESULT_LOAD_IMAGE);
                }
                else
                {
                    // After the prompt the picker is not opened; the user has to tap again, as the
                    // try_now toast asks.
                    ActivityCompat.requestPermissions(NewPersonActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},REQUEST_CODE_ASK_PERMISSIONS);
                }

            }

        });

		Button buttonCancel = this.findViewById(R.id.buttonNPCancel);

		buttonCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				NewPersonActivity.this.finish();
			}
		});

		Button buttonOk = this.findViewById(R.id.buttonNPOK);

		buttonOk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				EditText name = NewPersonActivity.this.findViewById(R.id.etName);

				// Only a completely empty name is rejected; a name made of spaces passes.
				if (name.getText().toString().equals("")) {

					Toast.makeText(getApplicationContext(),
							R.string.enter_contact_name, Toast.LENGTH_SHORT)
							.show();

				} else {

					NewPersonActivity.this.db.getWritableDatabase();

					if (NewPersonActivity.this.person == null) {

						DatePicker birthday = findViewById(R.id.dpBirthday);

						// Month and day are padded to two digits so the string matches what
						// onCreate splits, e.g. 5 March 2001 gives month 2+1 → "03", day "05",
						// "2001-03-05".
						String day = String.valueOf(birthday.getDayOfMonth());
						String month = String.valueOf(birthday.getMonth()+1);
						if (month.length()==1){
							month="0"+month;
						}
						if (day.length()==1){
							day="0"+day;
						}
						String sbirthday = String.valueOf(birthday.getYear())+"-"+month+"-"+day;

						EditText email0 = NewPersonActivity.this.findViewById(R.id.etEmail0);
                        EditText email1 = NewPersonActivity.this.findViewById(R.id.etEmail1);
                        EditText phone0 = NewPersonActivity.this.findViewById(R.id.etPhone0);
                        EditText phone1 = NewPersonActivity.this.findViewById(R.id.etPhone1);
						EditText message = NewPersonActivity.this
								.findViewById(R.id.etMessage);

						Person p = new Person();
						p.setName(name.getText().toString());
						p.setBirthday(sbirthday);
						p.setEmail0(email0.getText().toString());
                        p.setEmail1(email1.getText().toString());
                        p.setPhone0(phone0.getText().toString());
                        p.setPhone1(phone1.getText().toString());
						p.setMessage(message.getText().toString());

						// The tag becomes "changed" only in onActivityResult, so a new contact
						// gets picture bytes only after an image was picked.
						if (NewPersonActivity.this.ibPicture.getTag().equals("changed")) {

							Drawable drawable = NewPersonActivity.this.ibPicture
									.getDrawable();
							Bitmap bitmap = ((BitmapDrawable) drawable)
									.getBitmap();
							if (bitmap != null) {

								// Convert it to byte
								ByteArrayOutputStream stream = new ByteArrayOutputStream();
								// PNG is lossless, so the quality value has no effect on the
								// bytes.
								bitmap.compress(Bitmap.CompressFormat.PNG,
										100, stream);
								byte[] bitMapData = stream.toByteArray();

								p.setPicture(bitMapData);
							}
						}

						NewPersonActivity.this.db.addPerson(p);

                        // Closed after each save; the next save reopens through
                        // getWritableDatabase above.
                        NewPersonActivity.this.db.close();
                    }
					else {

                        DatePicker birthday = findViewById(R.id.dpBirthday);

                        String day = String.valueOf(birthday.getDayOfMonth());
                        String month = String.valueOf(birthday.getMonth()+1);
                        if (month.length()==1){
                            month="0"+month;
                        }
                        if (day.length()==1){
                            day="0"+day;
                        }
                        String sbirthday = String.valueOf(birthday.getYear())+"-"+month+"-"+day;

                        EditText email0 = NewPersonActivity.this.findViewById(R.id.etEmail0);
                        EditText email1 = NewPersonActivity.this.findViewById(R.id.etEmail1);
                        EditText phone0 = NewPersonActivity.this.findViewById(R.id.etPhone0);
                        EditText phone1 = NewPersonActivity.this.findViewById(R.id.etPhone1);
                        EditText message = NewPersonActivity.this
								.findViewById(R.id.etMessage);

						Person p = new Person();
						// Copying the loaded id makes updatePerson target the existing row.
						p.setId(NewPersonActivity.this.person.getId());
						p.setName(name.getText().toString());
						p.setBirthday(sbirthday);
						p.setEmail0(email0.getText().toString());
                        p.setEmail1(email1.getText().toString());
                        p.setPhone0(phone0.getText().toString());
                        p.setPhone1(phone1.getText().toString());
                        p.setMessage(message.getText().toString());

						// Together the two halves hold whenever the tag is "changed", so a freshly
						// picked image replaces any stored picture.
						if ((NewPersonActivity.this.person.getPicture() == null && NewPersonActivity.this.ibPicture.getTag().equals("changed")) || (NewPersonActivity.this.person.getPicture() != null && NewPersonActivity.this.ibPicture.getTag().equals("changed"))) {

							Drawable drawable = NewPersonActivity.this.ibPicture.getDrawable();
							Bitmap bitmap = ((BitmapDrawable) drawable)
									.getBitmap();
							if (bitmap != null){

								// Convert it to byte
								ByteArrayOutputStream stream = new ByteArrayOutputStream();
								bitmap.compress(Bitmap.CompressFormat.PNG,
										100, stream);
								byte[] bitMapData = stream.toByteArray();

								p.setPicture(bitMapData);
							}
						}else{
							// Otherwise the stored bytes are carried over; if there were none, the
							// picture on p is left unset.
							if (NewPersonActivity.this.person.getPicture() != null && !NewPersonActivity.this.ibPicture.getTag().equals("changed")) {
								p.setPicture(NewPersonActivity.this.person.getPicture());
							}
						}

						NewPersonActivity.this.db.updatePerson(p);

                        NewPersonActivity.this.db.close();
					}
					
					Intent resultIntent = new Intent();
					// This extra and RESULT_OK tell the caller that contact data was written.
					resultIntent.putExtra("update", "update");
					setResult(Activity.RESULT_OK, resultIntent);
					NewPersonActivity.this.finish();
				}
			}
		});
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A cancelled pick returns a code other than RESULT_OK, which leaves the current picture
		// and tag untouched.
		if (requestCode == RESULT_LOAD_IMAGE && resultCode == RESULT_OK && null != data) {
			Uri selectedImage = data.getData();

			// The DATA column gives a file path, which both the bitmap loader and ExifInterface
			// below take.
			String[] filePathColumn = { MediaStore.Images.Media.DATA };

			Cursor cursor = getContentResolver().query(selectedImage,
					filePathColumn, null, null, null);
			if (cursor != null) {
				cursor.moveToFirst();

				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				String picturePath = cursor.getString(columnIndex);
				cursor.close();

				// The path is passed with 128 by 128 as the size arguments.
				Bitmap b = Util.BitmapLoader.loadBitmap(picturePath, 128, 128);

				// Any exception while reading EXIF or rotating leaves b as loaded, without
				// rotation.
				try {

					ExifInterface ei = new ExifInterface(picturePath);
					int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_NORMAL);

					Matrix matrix = new Matrix();

					// Only the three rotation values change the matrix; any other orientation
					// leaves it as identity, so the copy below is unrotated.
					if(orientation == ExifInterface.ORIENTATION_ROTATE_90){
						matrix.postRotate(90);
					}
					else if(orientation == ExifInterface.ORIENTATION_ROTATE_180){
						matrix.postRotate(180);
					}
					else if(orientation == ExifInterface.ORIENTATION_ROTATE_270){
						matrix.postRotate(270);
					}

					// Creates a rotated copy; for 90 or 270 degrees the width and height of the
					// result swap.
					b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
				} catch (Exception e) {}

				ibPicture.setImageBitmap(b);

                // This tag is what the OK handler reads to decide whether to encode the button's
                // current image.
                ibPicture.setTag("changed");

            }
		}
	}


	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
		case REQUEST_CODE_ASK_PERMISSIONS:
			// permissions and grantResults are parallel arrays. A grant only shows a toast,
			// because the picker is not reopened automatically.
			for (int i = 0; i < permissions.length; i++) {
				if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
					Toast.makeText(getApplicationContext(), R.string.try_now, Toast.LENGTH_SHORT).show();
				} else if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
					Log.d("Permissions", "Permission Denied: " + permissions[i]);
				}
			}
			break;
		default:
			// Request codes other than the storage prompt go to the superclass.
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
}
