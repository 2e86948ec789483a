/*
 * Runs a form for creating or editing one person record. onCreateView inflates the layout and
 * wires the picture and OK buttons. setPerson fills the widgets from an existing Person and stores
 * it, which turns the next save into an update instead of an insert. onActivityResult handles
 * picked results: a gallery image is shown on the picture button and tagged "changed", and a
 * picked contact's phones or emails are offered in a dialog that fills one of four fields. After
 * each save the host activity gets RESULT_OK with an "update" extra and a callback through
 * OnItemUpdatedListener, which onAttach requires it to implement.
 */
package com.rallenex.parabenslite.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

/**
 * Holds the inflated view, the open helper and the person being edited; all handlers read these
 * fields, so onCreateView must run before setPerson or any button click.
 */
public class PersonDetailFragment extends Fragment
{
    /**
     * Contact fields that the picked-contact dialogs write into, one field per request code below.
     */
    private EditText etEmail0,etEmail1,etPhone0,etPhone1;
    /**
     * Its tag carries the "changed" marker that decides whether the shown bitmap is encoded and
     * saved.
     */
    private ImageButton ibPicture;
    /**
     * Request code for the gallery pick; onActivityResult matches the returned code against these
     * five values to pick a branch.
     */
    private static int RESULT_LOAD_IMAGE = 1;
    /**
     * The next four request codes tell onActivityResult which of the four contact fields receives
     * the value the user picks.
     */
    private static int RESULT_CHOOSE_PHONE0 = 2;
    private static int RESULT_CHOOSE_PHONE1 = 3;
    private static int RESULT_CHOOSE_EMAIL0 = 4;
    private static int RESULT_CHOOSE_EMAIL1 = 5;
    /**
     * Root of the inflated layout; setPerson and the OK handler look their widgets up through it,
     * so it must be set before they run.
     */
    private View view;
    /**
     * Opened per fragment in onCreateView and used by the OK handler for both inserting and
     * updating.
     */
    private PersonOpenHelper db;
    /**
     * The attached activity, cast in onAttach; update() calls it after each save.
     */
    private OnItemUpdatedListener listener;
    /**
     * Null means the form creates a new record; setPerson sets it, and then the OK handler updates
     * the record with its id.
     */
    private Person person;

    /**
     * Inflates the form, caches its widgets and installs the click handlers; it returns the root
     * without attaching it, so the container adds it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {


        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.new_person, container, false);

        ibPicture = view.findViewById(R.id.ibPicture);
        etEmail0 = view.findViewById(R.id.etEmail0);
        etEmail1 = view.findViewById(R.id.etEmail1);
        etPhone0 = view.findViewById(R.id.etPhone0);
        etPhone1 = view.findViewById(R.id.etPhone1);

        // The helper is created here with a null second and third argument and version 1; the OK
        // handler closes it after each save.
        db = new PersonOpenHelper(getActivity(), null, null, 1);

        // Picking an image goes through startActivityForResult, so the chosen picture arrives
        // later in onActivityResult under RESULT_LOAD_IMAGE.
        ibPicture.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View view)
            {
                Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(i, RESULT_LOAD_IMAGE);
            }
        });

        Button buttonCancel = view.findViewById(R.id.buttonNPCancel);
        buttonCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
            }
        });

        // Saves the form: it rejects an empty name, builds a Person from every field, inserts or
        // updates it depending on person, then tells the host.
        Button buttonOk = view.findViewById(R.id.buttonNPOK);
        buttonOk.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The lookup uses the outer view field because the click parameter v is the button
                // itself, not the form root.
                EditText name = view.findViewById(R.id.etName);
                // Only an exactly empty name is rejected; a name of spaces passes and is saved as
                // typed.
                if (name.getText().toString().equals(""))
                {
                    Toast.makeText(getActivity(),R.string.enter_contact_name,Toast.LENGTH_SHORT).show();
                }
                else
                {
                    // The returned database is discarded here; the later addPerson or updatePerson
                    // call does the actual write.
                    db.getWritableDatabase();

                    //Alta
                    if (person == null)
                    {
                        // The birthday is stored as year-month-day with two-digit month and day;
                        // for 5 January 2000 getMonth gives 0, so month becomes "01", day becomes
                        // "05" and the string is "2000-01-05".
                        DatePicker birthday = view.findViewById(R.id.dpBirthday);
                        String day = String.valueOf(birthday.getDayOfMonth());
                        // DatePicker months run from 0 to 11, hence the +1 before formatting.
                        String month = String.valueOf(birthday.getMonth() + 1);
                        if (month.length()==1)
                        {
                            month = "0" + month;
                        }
                        if (day.length()==1)
                        {
                            day = "0" + day;
                        }
                        String sbirthday = String.valueOf(birthday.getYear()) + "-" + month + "-" + day;

                        EditText email0 = view.findViewById(R.id.etEmail0);
                        EditText email1 = view.findViewById(R.id.etEmail1);
                        EditText phone0 = view.findViewById(R.id.etPhone0);
                        EditText phone1 = view.findViewById(R.id.etPhone1);
                        EditText message = view.findViewById(R.id.etMessage);

                        // A new Person with no id set, so the helper treats it as a fresh row.
                        Person p = new Person();

                        p.setName(name.getText().toString());
                        p.setBirthday(sbirthday);
                        p.setEmail0(email0.getText().toString());
                        p.setEmail1(email1.getText().toString());
                        p.setPhone0(phone0.getText().toString());
                        p.setPhone1(phone1.getText().toString());
                        p.setMessage(message.getText().toString());

                        // The picture is encoded only after onActivityResult has tagged the button
                        // "changed"; otherwise the new person is saved without picture bytes.
                        if (ibPicture.getTag().equals("changed"))
                        {
                            Drawable drawable = ibPicture.getDrawable();
                            // This cast holds because onActivityResult sets a Bitmap on the button
                            // before it sets the tag.
                            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            // PNG is lossless, so the quality argument of 100 has no effect on the
                            // bytes.
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                            byte[] bitMapData = stream.toByteArray();
                            p.setPicture(bitMapData);
                        }

                        db.addPerson(p);

                        db.close();
                    }
                    else //Update
                    {
                        // Builds a fresh Person from the form, carrying over only the id of the
                        // edited person, so fields are taken from the widgets and not from the old
                        // object.
                        DatePicker birthday = view.findViewById(R.id.dpBirthday);
                        String day = String.valueOf(birthday.getDayOfMonth());
                        String month = String.valueOf(birthday.getMonth() + 1);
                        if (month.length()==1)
                        {
                            month = "0" + month;
                        }
                        if (day.length()==1)
                        {
                            day = "0" + day;
                        }
                        String sbirthday = String.valueOf(birthday.getYear()) + "-" + month + "-" + day;

                        EditText email0 = view.findViewById(R.id.etEmail0);
                        EditText email1 = view.findViewById(R.id.etEmail1);
                        EditText phone0 = view.findViewById(R.id.etPhone0);
                        EditText phone1 = view.findViewById(R.id.etPhone1);
                        EditText message = view.findViewById(R.id.etMessage);

                        Person p = new Person();

                        // The id ties the update to the stored row of the person given to
                        // setPerson.
                        p.setId(person.getId());
                        p.setName(name.getText().toString());
                        p.setBirthday(sbirthday);
                        p.setEmail0(email0.getText().toString());
                        p.setEmail1(email1.getText().toString());
                        p.setPhone0(phone0.getText().toString());
                        p.setPhone1(phone1.getText().toString());
                        p.setMessage(message.getText().toString());

                        // Both halves test the "changed" tag, so a new bitmap is encoded whenever
                        // the user picked an image in this session, whether or not an old picture
                        // existed.
                        if ((person.getPicture() == null && ibPicture.getTag().equals("changed"))||(person.getPicture()!=null&&ibPicture.getTag().equals("changed")))
                        {
                            Drawable drawable = ibPicture.getDrawable();
                            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                            byte[] bitMapData = stream.toByteArray();
                            p.setPicture(bitMapData);
                        }
                        else if (person.getPicture()!=null&&!ibPicture.getTag().equals("changed"))
                        {
                            // With no new pick the old bytes are copied over; when the old picture
                            // is null the Person keeps no picture.
                            p.setPicture(person.getPicture());
                        }

                        db.updatePerson(p);

                        db.close();
                    }

                    // The "update" extra set as the activity result lets whoever started the host
                    // activity see that a record was saved.
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("update", "update");

                    getActivity().setResult(Activity.RESULT_OK, resultIntent);

                    // Runs after the database is closed, so the listener sees the saved data.
                    update();
                }
            }
        });

        return view;
    }

    /**
     * Fills the form from an existing person and makes later saves update it; a null argument
     * leaves the form and the person field unchanged. It reads widgets from view, so it must be
     * called after onCreateView.
     */
    public void setPerson(Person person)
    {
        if (person != null)
        {
            this.person = person;
            ibPicture = view.findViewById(R.id.ibPicture);
            etEmail0 = view.findViewById(R.id.etEmail0);
            etEmail1 = view.findViewById(R.id.etEmail1);
            etPhone0 = view.findViewById(R.id.etPhone0);
            etPhone1 = view.findViewById(R.id.etPhone1);


            EditText etName = view.findViewById(R.id.etName);
            etName.setText(person.getName());

            DatePicker dpBirthday = view.findViewById(R.id.dpBirthday);

            // Birthdays saved by this form have three parts, for example "2000-01-05" gives year
            // 2000, month index 0 and day 5.
            String[] birthday = person.getBirthday().split("-");
            if (birthday.length == 3)
            {
                dpBirthday.updateDate(Integer.parseInt(birthday[0]), Integer.parseInt(birthday[1]) - 1, Integer.parseInt(birthday[2]));
            }
            else
            {
                // Any other split is read as month and day with year 2000; for example "03-14"
                // gives updateDate(2000, 2, 14).
                dpBirthday.updateDate(2000, Integer.parseInt(birthday[0]) - 1, Integer.parseInt(birthday[1]));
            }

            etEmail0.setText(person.getEmail0());
            etEmail1.setText(person.getEmail1());
            etPhone0.setText(person.getPhone0());
            etPhone1.setText(person.getPhone1());

            EditText message = view.findViewById(R.id.etMessage);
            message.setText(person.getMessage());

            // Stored bytes are decoded back into a bitmap, otherwise the default picture is shown;
            // the tag is not touched here, so an unchanged picture is copied and not re-encoded on
            // save.
            if (person.getPicture() != null)
            {
                byte[] blob = person.getPicture();
                Bitmap initBmp = BitmapFactory
                        .decodeByteArray(blob, 0, blob.length);
                ibPicture.setImageBitmap(initBmp);
            }
            else
            {
                ibPicture.setImageResource(R.drawable.ic_picture);
            }

        }
    }

    /**
     * Each block checks its own request code, so only the branch matching the returned code runs;
     * every branch but the image branch also requires RESULT_OK.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        //Image chosen
        if (requestCode == RESULT_LOAD_IMAGE && resultCode == Activity.RESULT_OK && null != data)
        {
            // The picked content Uri is resolved to a file path through the media DATA column,
            // because the loader and ExifInterface below both take a path.
            Uri selectedImage = data.getData();
            String[] filePathColumn = { MediaStore.Images.Media.DATA };

            Cursor cursor = getActivity().getContentResolver().query(selectedImage,filePathColumn, null, null, null);

            if(cursor != null)
            {
                // Only the first row is read, since the Uri names a single image.
                cursor.moveToFirst();

                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                String picturePath = cursor.getString(columnIndex);
                cursor.close();

                // The image is loaded through Util.BitmapLoader with a requested size of 128 by
                // 128 before it is shown or saved.
                Bitmap b = Util.BitmapLoader.loadBitmap(picturePath, 128, 128);

                try
                {
                    // EXIF orientation is read from the file so the thumbnail is displayed
                    // upright; photos without the tag count as ORIENTATION_NORMAL and get an
                    // identity matrix.
                    ExifInterface exif = new ExifInterface(picturePath);
                    int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

                    Matrix matrix = new Matrix();
                    if (orientation == ExifInterface.ORIENTATION_ROTATE_90)
                    {
                        matrix.postRotate(90);
                    }
                    else if (orientation == ExifInterface.ORIENTATION_ROTATE_180)
                    {
                        matrix.postRotate(180);
                    }
                    else if (orientation == ExifInterface.ORIENTATION_ROTATE_270)
                    {
                        matrix.postRotate(270);
                    }

                    // Redraws the bitmap through the rotation matrix; with filtering on, a 90 or
                    // 270 degree turn swaps its width and height.
                    b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);

                }
                catch (Exception e)
                {

                }

                // If reading EXIF or rotating throws, the catch leaves b as loaded, so the
                // unrotated image is shown instead.
                ibPicture.setImageBitmap(b);
                // The marker the OK handler tests before encoding the picture into the saved
                // person.
                ibPicture.setTag("changed");
            }
        }
        //Primer telefon
        if (requestCode == RESULT_CHOOSE_PHONE0 && resultCode == Activity.RESULT_OK)
        {
            ContentResolver cr = getActivity().getContentResolver();
            Uri uri = data.getData();
            // The returned Uri is queried for the picked contact's _ID, which keys the phone
            // lookup below.
            Cursor phoneCur = cr.query(uri,null,null,null, null);
            while (phoneCur.moveToNext())
            {
                String contactId = phoneCur.getString(phoneCur.getColumnIndex(ContactsContract.Contacts._ID));
                // Fetches every phone row of that contact, matched by CONTACT_ID through a bound
                // argument.
                Cursor curphones = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,ContactsContract.CommonDataKinds.Phone.CONTACT_ID +" = ?", new String[] { contactId }, null);
                String phone = "";
                while (curphones.moveToNext())
                {
                    // Numbers are joined with a trailing ";" each, for example "555;666;", and
                    // split back into an array below.
                    phone = phone + curphones.getString(curphones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))+";";
                }
                curphones.close();
                // String.split drops trailing empty strings, so "555;666;" gives two items and a
                // contact with no phones gives the single item "".
                final String [] phones = phone.split(";");
                if (phones.length>0)
                {
                    // That single empty item means the contact has no phone, so a toast is shown
                    // instead of an empty dialog.
                    if (phones.length==1 && phones[0].equals(""))
                        Toast.makeText(getActivity(),R.string.nophones,Toast.LENGTH_SHORT).show();
                    else
                    {
                        // Create an AlertDialog (Builder)
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        // Set the dialog title
                        builder.setTitle(R.string.choosephone);
                        // List the numbers; the chosen one fills the field
                        builder.setItems(phones, new DialogInterface.OnClickListener()
                        {

                            // Writes the chosen number into the first phone field; the captured
                            // phones array is final so the listener can read it.
                            public void onClick(DialogInterface dialog, int id)
                            {
                                // The 'id' argument contains the index position
                                // of the selected item

                                etPhone0.setText(phones[id]);
                            }
                        });
                        // Create the AlertDialog (Builder)
                        builder.create().show();
                    }
                }
            }
            // Closed only after every contact row has been processed; each inner cursor is closed
            // inside the loop.
            phoneCur.close();
        }
        //Segon telefon
        if (requestCode == RESULT_CHOOSE_PHONE1 && resultCode == Activity.RESULT_OK)
        {
            // Same flow as the first phone branch, but the chosen number goes into the second
            // phone field.
            ContentResolver cr = getActivity().getContentResolver();
            Uri uri = data.getData();
            Cursor phoneCur = cr.query(uri,null,null,null, null);
            while (phoneCur.moveToNext())
            {
                String contactId = phoneCur.getString(phoneCur.getColumnIndex(ContactsContract.Contacts._ID));
                Cursor curphones = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,ContactsContract.CommonDataKinds.Phone.CONTACT_ID +" = ?", new String[] { contactId }, null);
                String phone = "";
                while (curphones.moveToNext())
                {
                    phone = phone + curphones.getString(curphones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))+";";
                }
                curphones.close();
                final String [] phones = phone.split(";");
                if (phones.length>0)
                {
                    if (phones.length==1 && phones[0].equals(""))
                        Toast.makeText(getActivity(),R.string.nophones,Toast.LENGTH_SHORT).show();
                    else
                    {
                        // Create an AlertDialog (Builder)
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        // Set the dialog title
                        builder.setTitle(R.string.choosephone);
                        // List the numbers; the chosen one fills the field
                        builder.setItems(phones, new DialogInterface.OnClickListener()
                        {

                            public void onClick(DialogInterface dialog, int id)
                            {
                                // The 'id' argument contains the index position
                                // of the selected item

                                etPhone1.setText(phones[id]);
                            }
                        });
                        // Create the AlertDialog (Builder)
                        builder.create().show();
                    }
                }
            }
            phoneCur.close();
        }
        //Primer email
        if (requestCode == RESULT_CHOOSE_EMAIL0 && resultCode == Activity.RESULT_OK)
        {
            // Same flow as the phone branches, but it queries the picked contact's email rows and
            // fills the first email field.
            ContentResolver cr = getActivity().getContentResolver();
            Uri uri = data.getData();
            Cursor emailCur = cr.query(uri,null,null,null, null);
            while (emailCur.moveToNext())
            {
                String contactId = emailCur.getString(emailCur.getColumnIndex(ContactsContract.Contacts._ID));
                Cursor curemails = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,null,ContactsContract.CommonDataKinds.Email.CONTACT_ID +" = ?",new String[] { contactId },null);
                String email = "";
                while (curemails.moveToNext())
                {
                    // Email.DATA holds the address; addresses are joined with ";" and split back
                    // the same way as the phone numbers.
                    email = email + curemails.getString(curemails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA))+";";
                }
                curemails.close();
                final String [] emails = email.split(";");
                if (emails.length>0)
                {
                    // A single empty item means the contact has no email address.
                    if (emails.length==1 && emails[0].equals(""))
                        Toast.makeText(getActivity().getApplicationContext(),R.string.noemails,Toast.LENGTH_SHORT).show();
                    else
                    {
                        // Create an AlertDialog (Builder)
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        // Set the dialog title
                        builder.setTitle(R.string.chooseemail);
                        // List the addresses; the chosen one fills the field
                        builder.setItems(emails, new DialogInterface.OnClickListener()
                        {

                            public void onClick(DialogInterface dialog, int id)
                            {
                                // The 'id' argument contains the index position
                                // of the selected item

                                etEmail0.setText(emails[id]);
                            }
                        });
                        // Create the AlertDialog (Builder)
                        builder.create().show();
                    }
                }
            }
            emailCur.close();
        }
        //Segon email
        if (requestCode == RESULT_CHOOSE_EMAIL1 && resultCode == Activity.RESULT_OK)
        {
            // Same as the previous block, but the chosen address fills the second email field.
            ContentResolver cr = getActivity().getContentResolver();
            Uri uri = data.getData();
            Cursor emailCur = cr.query(uri,null,null,null, null);
            while (emailCur.moveToNext())
            {
                String contactId = emailCur.getString(emailCur.getColumnIndex(ContactsContract.Contacts._ID));
                Cursor curemails = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,null,ContactsContract.CommonDataKinds.Email.CONTACT_ID +" = ?",new String[] { contactId },null);
                String email = "";
                while (curemails.moveToNext())
                {
                    email = email + curemails.getString(curemails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA))+";";
                }
                curemails.close();
                final String [] emails = email.split(";");
                if (emails.length>0)
                {
                    if (emails.length==1 && emails[0].equals(""))
                        Toast.makeText(getActivity(),R.string.noemails,Toast.LENGTH_SHORT).show();
                    else
                    {
                        // Create an AlertDialog (Builder)
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        // Set the dialog title
                        builder.setTitle(R.string.chooseemail);
                        // List the addresses; the chosen one fills the field
                        builder.setItems(emails, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                // The 'id' argument contains the index position
                                // of the selected item

                                etEmail1.setText(emails[id]);
                            }
                        });
                        // Create the AlertDialog (Builder)
                        builder.create().show();
                    }
                }
            }
            emailCur.close();
        }
    }

    /**
     * Binds the host activity as the listener; attaching to an activity that does not implement
     * OnItemUpdatedListener fails at once instead of at the first save.
     */
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        try
        {
            listener = (OnItemUpdatedListener)activity;
        }
        catch (ClassCastException e)
        {
            // Rethrows with the activity's name so the failure says which host lacks the
            // interface.
            throw new ClassCastException(activity.toString()+ " must implement PersonDetailFragment.OnItemUpdatedListener");
        }
    }

    /**
     * Notifies the host after a save; listener is set only in onAttach, so this works only while
     * attached.
     */
    public void update()
    {
        listener.onPersonItemUpdated();
    }

    /**
     * Callback the host activity implements to react when the OK handler has inserted or updated a
     * person.
     */
    public interface OnItemUpdatedListener
    {
        public void onPersonItemUpdated();
    }
}
