/*
 * Binds a list of Person records to list rows showing the name, a formatted birthday, the age
 * being turned, the days left until the next birthday and a photo. getView reuses recycled rows
 * through a ViewHolder kept in the view tag, then splits the stored birthday on hyphens into
 * either year-month-day or month-day parts. Each branch moves calendar day to the upcoming
 * birthday, and the remaining days and the today or tomorrow labels are derived from it. The order
 * of the displayed date depends on whether the default locale's display language is English.
 */
package com.rallenex.parabenslite.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rallenex.parabenslite.entity.Person;
import com.rallenex.parabenslitelite.R;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * This class shows a list of Person.
 */
public class PersonAdapter extends BaseAdapter{
	
    private LayoutInflater mInflater;
    private List<Person> lstPeople;
    /**
     * Reassigned on each getView call to the holder of the row being bound.
     */
    private ViewHolder holder;
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000, which fits in an int.
	 */
	private static final int MILLISECONDS_IN_DAY = 24*60*60*1000;

    public PersonAdapter(Context context, List<Person> people) {
        mInflater = LayoutInflater.from(context);
        lstPeople = people;
    }

    @Override
    public int getCount() {
        return lstPeople.size();
    }

    @Override
    public Object getItem(int i) {
        return lstPeople.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.person_adapter_item, null);
            holder = new ViewHolder();
            holder.tvName = convertView.findViewById(R.id.etPreferenceTitle);
            holder.tvBirthday = convertView.findViewById(R.id.etPreferenceSummary);
            holder.tvDaysLeft = convertView.findViewById(R.id.etPersonDaysLeft);
            holder.tvTurning = convertView.findViewById(R.id.etTurning);
            holder.tvPersonAge = convertView.findViewById(R.id.etPersonAge);
            holder.pic = convertView.findViewById(R.id.ivPerson);
            // Looked up by the same id as tvTurning, so both fields point to one view and
            // whichever is written last decides its text.
            holder.etBirthday = convertView.findViewById(R.id.etTurning);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        if(lstPeople != null && position < lstPeople.size()){
			Person person = lstPeople.get(position);
			holder.tvName.setText(person.getName());
			// Three parts are read as year, month and day, and two parts as month and day. A part
			// that is not numeric makes Integer.parseInt throw.
			String[] birthday = person.getBirthday().split("-");

			Calendar calCurr = Calendar.getInstance();
			// The current time keeps its hour and minute but gets second 1. Full dates below get
			// second 10, so a birthday falling today compares as still ahead and is not pushed to
			// next year.
			calCurr.set(Calendar.SECOND, 1);
			Calendar day = Calendar.getInstance();
			Calendar dayAux = Calendar.getInstance();

			// Non-English display languages show day/month/year, and English shows month/day/year.
			if (!Locale.getDefault().getDisplayLanguage().equalsIgnoreCase("english")) {
				if (birthday.length > 2) {
					holder.tvBirthday.setText(birthday[2] + "/"
							+ birthday[1] + "/" + birthday[0]);
					day.set(Integer.parseInt(birthday[0]),
							Integer.parseInt(birthday[1]) - 1,
							Integer.parseInt(birthday[2]));
					day.set(Calendar.SECOND, 10);

					// dayAux is this year's birthday and is used only to decide whether it is
					// still ahead.
					dayAux.set(calCurr.get(Calendar.YEAR),
							Integer.parseInt(birthday[1]) - 1,
							Integer.parseInt(birthday[2]));
					dayAux.set(Calendar.SECOND, 10);

					holder.tvTurning.setText(R.string.new_age);

					// In case is the new age of the person
					if (dayAux.after(calCurr)) {
						// The birthday is still ahead this year, so the plain year difference is
						// shown. For example, born 1990 in 2024 gives 34. A birth year equal to or
						// after the current year gives 0.
						holder.tvPersonAge.setText(
								String.valueOf(
										((calCurr
												.get(Calendar.YEAR)
												- day
												.get(Calendar.YEAR) + 1) > 0 ? calCurr
												.get(Calendar.YEAR)
												- day.get(Calendar.YEAR)
												: 0)));
					} else {
						// The birthday has already passed this year, so the age at next year's
						// birthday is shown, which is the year difference plus one. For example,
						// born 1990 in 2024 gives 35.
						holder.tvPersonAge.setText(
								String
										.valueOf(
												((calCurr
														.get(Calendar.YEAR)
														- day
														.get(Calendar.YEAR) + 1) > 0 ? (calCurr
														.get(Calendar.YEAR)
														- day.get(Calendar.YEAR) + 1)
														: 0))
										);
					}

					// Moves day to this year's occurrence of the birthday, and to next year's if
					// that has passed, so day becomes the upcoming birthday.
					day.set(calCurr.get(Calendar.YEAR),
							Integer.parseInt(birthday[1]) - 1,
							Integer.parseInt(birthday[2]));
					if (calCurr.after(day)) {
						day.set(calCurr.get(Calendar.YEAR) + 1, Integer.parseInt(birthday[1]) - 1, Integer.parseInt(birthday[2]));
					}
				} else {
					// With no year the age is unknown and shown as "?". In this branch birthday[0]
					// is the month.
					holder.tvBirthday.setText(birthday[1] + "/" + birthday[0]);
					holder.tvTurning.setText(R.string.new_age);
					holder.tvPersonAge.setText("?");
					day.set(calCurr.get(Calendar.YEAR),
							Integer.parseInt(birthday[0]) - 1,
							Integer.parseInt(birthday[1]));

					if (calCurr.after(day)) {
						day.set(calCurr.get(Calendar.YEAR) + 1, Integer.parseInt(birthday[0]) - 1, Integer.parseInt(birthday[1]));
					}
				}
			} else {
				if (birthday.length > 2) {
					holder.tvBirthday.setText(birthday[1] + "/"
							+ birthday[2] + "/" + birthday[0]);
					day.set(Integer.parseInt(birthday[0]),
							Integer.parseInt(birthday[1]) - 1,
							Integer.parseInt(birthday[2]));
					day.set(Calendar.SECOND, 10);

					dayAux.set(calCurr.get(Calendar.YEAR),
							Integer.parseInt(birthday[1]) - 1,
							Integer.parseInt(birthday[2]));
					dayAux.set(Calendar.SECOND, 10);

					holder.tvTurning.setText(R.string.new_age);

					if (dayAux.after(calCurr)) {
						holder.tvPersonAge.setText(
								String.valueOf(
										((calCurr
												.get(Calendar.YEAR)
												- day
												.get(Calendar.YEAR) + 1) > 0 ? calCurr
												.get(Calendar.YEAR)
												- day.get(Calendar.YEAR)
												: 0)));
					} else {
						holder.tvPersonAge.setText(
								String
										.valueOf(
												((calCurr
														.get(Calendar.YEAR)
														- day
														.get(Calendar.YEAR) + 1) > 0 ? (calCurr
														.get(Calendar.YEAR)
														- day.get(Calendar.YEAR) + 1)
														: 0))
										);
					}

					day.set(calCurr.get(Calendar.YEAR),
							Integer.parseInt(birthday[1]) - 1,
							Integer.parseInt(birthday[2]));

					if (calCurr.after(day)) {
						day.set(calCurr.get(Calendar.YEAR) + 1,
								Integer.parseInt(birthday[1]) - 1,
								Integer.parseInt(birthday[2]));
					}
				} else {
					holder.tvBirthday.setText(birthday[0] + "/" + birthday[1]);
					holder.tvTurning.setText(R.string.new_age);
					holder.tvPersonAge.setText("?");
					day.set(calCurr.get(Calendar.YEAR),
							Integer.parseInt(birthday[0]) - 1,
							Integer.parseInt(birthday[1]));
					if (calCurr.after(day)) {
						day.set(calCurr.get(Calendar.YEAR) + 1,
								Integer.parseInt(birthday[0]) - 1,
								Integer.parseInt(birthday[1]));
					}
				}
			}

			// Integer division drops partial days, so a birthday 36 hours ahead gives 1.
			long days = Math.abs((day.getTimeInMillis() - calCurr.getTimeInMillis()) / MILLISECONDS_IN_DAY);

			// Next calendar day, so that month and year ends are handled
			Calendar tomorrow = (Calendar) calCurr.clone();
			tomorrow.add(Calendar.DATE, 1);

			// Only the date and month are compared, so the match holds even when day was moved
			// into next year.
			if (day.get(Calendar.DATE) == calCurr.get(Calendar.DATE) && 
                    day.get(Calendar.MONTH) == calCurr.get(Calendar.MONTH)) {
				holder.tvDaysLeft.setText(R.string.today);
				holder.etBirthday.setText(R.string.birthdaytoday2);
			} else if(day.get(Calendar.DATE) == tomorrow.get(Calendar.DATE) && 
                    day.get(Calendar.MONTH) == tomorrow.get(Calendar.MONTH)) {
				holder.tvDaysLeft.setText(R.string.tomorrow);
			}else{
				// Other days show the truncated count followed by a localized suffix.
				holder.tvDaysLeft.setText(days + " " + convertView.getContext().getResources().
						getString(R.string.days_remaining));
			}
			
			// Stored picture bytes are decoded into a bitmap, and rows without picture bytes get a
			// placeholder. Both branches set the image, so a recycled row does not keep another
			// person's photo.
			if(person.getPicture() != null){
				byte[] blob = person.getPicture();
				Bitmap bmp = BitmapFactory.decodeByteArray(blob, 0, blob.length);
				holder.pic.setImageBitmap(bmp);
			}else{
				holder.pic.setImageResource(R.drawable.ic_picture);
			}
        }

        return convertView;
    }

    static class ViewHolder {
        private TextView tvName;
        private TextView tvBirthday;
        private TextView tvDaysLeft;
        private TextView tvTurning;
        private TextView tvPersonAge;
        private TextView etBirthday;
        private ImageView pic;
    }
}
