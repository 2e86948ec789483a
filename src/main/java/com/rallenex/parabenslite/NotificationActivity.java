/*
 * Shows the result of sending an email or SMS to a stored contact, built entirely from intent
 * extras: the contact id in "person", the channel in "type", an EmailSendType name in "success" or
 * an SMS result code in "smssent", and the address or number. The work is in onStart, so the texts
 * are rebuilt each time the activity becomes visible. The contact is loaded, the matching result
 * case sets a headline and a detail line, and the contact's picture is shown when stored. Close
 * cancels the notification whose id arrives in "notification" and finishes.
 */
package com.rallenex.parabenslite;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.telephony.SmsManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.rallenex.parabenslite.entity.Person;
import com.rallenex.parabenslite.sqlite.PersonOpenHelper;
import com.rallenex.parabenslite.util.EmailSendType;
import com.rallenex.parabenslite.util.NotificationType;
import com.rallenex.parabenslitelite.R;

import java.text.ParseException;

public class NotificationActivity extends AppCompatActivity{

	/**
	 * Result code for an undelivered SMS, compared against "smssent" alongside the SmsManager
	 * error codes.
	 */
	private static final int NOTDELIVERED = 76;

	private PersonOpenHelper db;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notification);

	}

	@Override
	protected void onStart() {
		super.onStart();

		// A missing "person" extra falls back to id 0.
		int id = this.getIntent().getIntExtra("person", 0);

		EmailSendType wasSent = null;
		// valueOf needs the exact enum constant name; any other string throws
		// IllegalArgumentException.
		if(this.getIntent().getStringExtra("success")!=null)
			wasSent = EmailSendType.valueOf(this.getIntent().getStringExtra("success"));

		// The default 0 matches none of the listed cases (RESULT_OK is -1), so a missing extra
		// lands in the default branch below.
		int smssent = this.getIntent().getIntExtra("smssent", 0);

		this.db = new PersonOpenHelper(this.getApplicationContext(),
				null, null, 1);

		this.db.getWritableDatabase();

		Person person = null;

		try {
			person = db.getPersonById(id);
			// Closed right after the lookup, since nothing else here reads the database.
			db.close();
		} catch (ParseException e) {
			e.printStackTrace();
		}

		// tvError holds the headline and tvError1 the detail text.
		TextView tvName = this.findViewById(R.id.tvError);
		TextView tvMessage = this
				.findViewById(R.id.tvError1);
		if (person != null) {
			// A missing "type" counts as EMAIL, so the SMS branch runs only when a different
			// ordinal is sent explicitly.
			if(this.getIntent().getIntExtra("type", NotificationType.EMAIL.ordinal())==NotificationType.EMAIL.ordinal()){

				String email = this.getIntent().getStringExtra("email");

				switch (wasSent) {
					case FROMEMPTY:
						tvName.setText(this.getResources().getString(
								R.string.emailfailure)
								+ " "
								+ person.getName()
								+ "!\n\n"
								+ this.getResources().getString(
								R.string.emailerror1));

						// The address follows the layout's default text, also when onStart runs
						// again.
						tvMessage.setText(this.getResources().getString(R.string.checksettings)+"\n\n"+this.getResources().getString(R.string.personemails)+" ("+email+")");
						break;
					case TOEMPTY:
						tvName.setText(this.getResources().getString(
								R.string.emailfailure)
								+ " "
								+ person.getName()
								+ "!\n\n"
								+ this.getResources().getString(
								R.string.emailerror2));

						tvMessage.setText(this.getResources().getString(R.string.checksettings)+"\n\n"+this.getResources().getString(R.string.personemails)+" ("+email+")");
						break;
					case INVALIDEMAIL:
						tvName.setText(this.getResources().getString(R.string.emailfailure)
								+ " "
								+ person.getName()
								+ "!\n\n"
								+ this.getResources().getString(R.string.emailerror3)
								+ " " + email);

						// The bad address is already part of the headline, so the detail line is
						// cleared.
						tvMessage.setText("");
						break;
					case EMAILSENT:
						tvName.setText(R.string.emailsuccess0);
						tvMessage.setText(this.getResources().getString(R.string.emailsuccess1)+" "+person.getName()+"!");

						// Appends the address to the success text set just above, giving two
						// paragraphs in one view.
						tvMessage.setText(tvMessage.getText().toString()+"\n\n"+this.getResources().getString(R.string.personemails)+" ("+email+")");

						break;
					case UNSUPORTEDENCODING:
						tvName.setText(this.getResources().getString(R.string.emailfailure)+" "+person.getName()+"!\n\n"+this.getResources().getString(R.string.emailerror5));

						tvMessage.setText("\n\n"+this.getResources().getString(R.string.personemails)+" ("+email+")");
						break;
					case MESSAGEEXCEPTION:
						tvName.setText(this.getResources().getString(R.string.emailfailure)+" "+person.getName()+"!\n\n"+this.getResources().getString(R.string.emailerror6));

						tvMessage.setText("\n\n"+this.getResources().getString(R.string.personemails)+" ("+email+")");
						break;
					case EMPTYMESSAGE:
						tvName.setText(this.getResources().getString(R.string.emailfailure)+" "+person.getName()+"!\n\n"+this.getResources().getString(R.string.emailerror4));

						tvMessage.setText("\n\n"+this.getResources().getString(R.string.personemails)+" ("+email+")");
						break;
				}
				// The picture is shown the same way in both the email and the SMS branch.
				if (person.getPicture() != null) {

					ImageView ivPicture = this
							.findViewById(R.id.ivPicture);

					byte[] blob = person.getPicture();
					Bitmap bmp = BitmapFactory.decodeByteArray(blob, 0,
							blob.length);
					ivPicture.setImageBitmap(bmp);
				}
			}else{

				// Cleared first, so the cases that set only the headline (radio off, null PDU, no
				// service, not delivered) show no detail text.
				tvMessage.setText("");

				switch (smssent) {
					case Activity.RESULT_OK:
						tvName.setText(
								R.string.smssuccess0);
						tvMessage.setText(this.getResources()
								.getString(R.string.smssuccess1)
								+ " " + person.getName() + "!");

						// The phone number comes from the "phonenumber" extra, not from the stored
						// contact.
						tvMessage.setText(tvMessage.getText().toString()+"\n\n"+this.getResources().getString(R.string.personsmss)+" ("+this.getIntent().getStringExtra("phonenumber")+")");
						break;
					case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
						tvName.setText(
								this.getResources()
										.getString(R.string.smsfailure)
										+ " "
										+ person.getName()
										+ "!");
						tvMessage.setText(this.getResources()
								.getString(R.string.error3)+"\n\n"+this.getResources().getString(R.string.personsmss)+" ("+this.getIntent().getStringExtra("phonenumber")+")");
						break;
					case SmsManager.RESULT_ERROR_RADIO_OFF:
						tvName.setText(
								this.getResources()
										.getString(R.string.smsfailure)
										+ " "
										+ person.getName()
										+ " !\n\n"+this.getResources().getString(R.string.smsfailure2));
						break;
					case SmsManager.RESULT_ERROR_NULL_PDU:
						tvName.setText(
								this.getResources()
										.getString(R.string.smsfailure)
										+ " "
										+ person.getName()
										+ "!");
						break;
					case SmsManager.RESULT_ERROR_NO_SERVICE:
						tvName.setText(
								this.getResources()
										.getString(R.string.smsfailure)
										+ " "
										+ person.getName()
										+ " !\n\n"+this.getResources().getString(R.string.smsfailure1));
						break;
					case NOTDELIVERED:
						tvName.setText(
								this.getResources()
										.getString(R.string.smsfailure3)+" "+person.getName()+"!");
						break;
					// Any other code, including 0 when "smssent" is absent, is reported as a
					// generic failure with the number.
					default:
						tvName.setText(
								this.getResources()
										.getString(R.string.smsfailure)
										+ " "
										+ person.getName()
										+ "!");
						tvMessage.setText(this.getResources()
								.getString(R.string.error3)+"\n\n"+this.getResources().getString(R.string.personsmss)+" ("+this.getIntent().getStringExtra("phonenumber")+")");
				}

				if (person.getPicture() != null) {

					ImageView ivPicture = this
							.findViewById(R.id.ivPicture);

					byte[] blob = person.getPicture();
					Bitmap bmp = BitmapFactory.decodeByteArray(blob, 0,
							blob.length);
					ivPicture.setImageBitmap(bmp);
				}
			}
		}



		Button buttonClose = this
				.findViewById(R.id.buttonClose1);

		buttonClose.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				NotificationManager mNotificationManager =
						(NotificationManager) v.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
				// Cancels the notification with the id from the extra, defaulting to 1, so it
				// disappears once this screen is dismissed.
				mNotificationManager.cancel(getIntent().getIntExtra("notification",1));

				NotificationActivity.this.finish();
			}
		});

	}
}
