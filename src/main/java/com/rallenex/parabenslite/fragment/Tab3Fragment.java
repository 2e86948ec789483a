/*
 * Gives a tab screen three actions on the stored people: write them to a backup text file on
 * external storage, read that file back into the database, and delete them all. Each action asks
 * for confirmation in an alert dialog first. Backup and restore do their database and file work on
 * a background thread while a shared static progress dialog is shown. That thread posts its toasts
 * and the dismiss back to the UI thread. Whenever the worker thread runs to its end, and after a
 * removal, the host activity's result is set to RESULT_OK with an "update" extra.
 */
package com.rallenex.parabenslite.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.rallenex.parabenslite.entity.Person;
import com.rallenex.parabenslite.sqlite.PersonOpenHelper;
import com.rallenex.parabenslite.util.Util;
import com.rallenex.parabenslitelite.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.util.List;

public class Tab3Fragment extends Fragment {
    private View view;

    /**
     * Static, so it is shared by every instance of the fragment and by both backup and restore.
     * Each start assigns a new dialog here, and each finishing thread dismisses whichever dialog
     * the field holds when its posted runnable runs.
     */
    private static ProgressDialog progress;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        view = inflater.inflate(R.layout.tab_fragment3, container, false);

        // Each action is wired to two views, and both views of a pair call the same method.
        TextView tvBackup = view.findViewById(R.id.tvBackup);
        TextView tvBackup2 = view.findViewById(R.id.tvBackup2);

        tvBackup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doBackup();
            }
        });

        tvBackup2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doBackup();
            }
        });

        TextView tvRestore = view.findViewById(R.id.tvRestore);
        TextView tvRestore2 = view.findViewById(R.id.tvRestore2);

        tvRestore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doRestore();
            }
        });

        tvRestore2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doRestore();
            }
        });

        TextView tvRemoveAll = view.findViewById(R.id.tvRemoveAll);
        TextView tvRemoveAll2 = view.findViewById(R.id.tvRemoveAll2);

        tvRemoveAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doRemove();
            }
        });

        tvRemoveAll2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doRemove();
            }
        });

        return view;
    }

    @Override
    public void onDestroy() {
        // A backup or restore still running would otherwise dismiss the dialog after its window
        // is gone, which throws.
        if (progress != null) progress.dismiss();
        super.onDestroy();
    }

    /**
     * Asks for confirmation and, on yes, writes every person returned by the helper's
     * getPeopleByName to the backup file. The work happens on a new thread, so this method returns
     * as soon as the dialog is shown.
     */
    public void doBackup() {
        AlertDialog.Builder backupconfirm = new AlertDialog.Builder(getActivity());
        backupconfirm.setTitle(R.string.warning0);
        backupconfirm.setMessage(R.string.confirmbackup)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The click listener already runs on the UI thread, so runOnUiThread runs
                        // this at once. The progress field is therefore set before the worker
                        // thread starts and before it can post the dismiss.
                        getActivity().runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                // An indeterminate dialog whose title and message come from string
                                // resources.
                                progress = ProgressDialog.show(getActivity(), getResources().getString(R.string.loading),
                                        getResources().getString(R.string.loading1), true);
                                progress.show();
                            }
                        });
                        // Database and file work run on a plain thread. Every toast and the
                        // dismiss are posted back to the UI thread.
                        // The activity is taken while the screen is shown: the fragment may be detached
                        // before the thread ends, and getActivity() is then null.
                        final Activity activity = getActivity();
                        new Thread(new Runnable() {
                            public void run() {
                                // Built with the activity captured above rather than
                                // getActivity(), because this runs off the UI thread after the
                                // click. The database is opened through getWritableDatabase before
                                // any query.
                                PersonOpenHelper db = new PersonOpenHelper(activity, null, null, 1);
                                db.getWritableDatabase();

                                try {
                                    // A ParseException from this query skips the whole file
                                    // section, so no file is written and only the generic error
                                    // toast is shown.
                                    List<Person> people = db.getPeopleByName();

                                    try {
                                        // The folder and file path here must match the one restore
                                        // reads. If mkdirs fails, the FileWriter below throws and
                                        // the IOException branch reports the error.
                                        File folder = new File(Environment.getExternalStorageDirectory().getPath() + "/parabens");
                                        if (!folder.exists()) {
                                            folder.mkdirs();
                                        }

                                        File file = new File(Environment.getExternalStorageDirectory().getPath() + "/parabens/data.txt");
                                        if (!file.exists()) {
                                            file.createNewFile();
                                        }
                                        // FileWriter(File) truncates the existing file, so each
                                        // backup replaces the previous one rather than adding to
                                        // it.
                                        FileWriter writer = new FileWriter(file);
                                        for (Person person : people) {
                                            // The name and birthday always take the first two
                                            // positions, because restore reads them by index. The
                                            // birthday is written in its string form without
                                            // backupField. For example, a person "Ann" with one
                                            // phone "555" becomes "Ann,<birthday>,Phone0:555,;".
                                            writer.append(Util.backupField(person.getName()) + ",");
                                            writer.append(person.getBirthday() + ",");
                                            // Optional fields that are null or empty are left out,
                                            // and the others carry a label prefix. Restore finds
                                            // them by label, not by position, so any subset of
                                            // them can appear.
                                            if (person.getEmail0() != null && !person.getEmail0().equals("")) {
                                                writer.append("Email0:" + Util.backupField(person.getEmail0()) + ",");
                                            }
                                            if (person.getEmail1() != null && !person.getEmail1().equals("")) {
                                                writer.append("Email1:" + Util.backupField(person.getEmail1()) + ",");
                                            }
                                            if (person.getPhone0() != null && !person.getPhone0().equals("")) {
                                                writer.append("Phone0:" + Util.backupField(person.getPhone0()) + ",");
                                            }
                                            if (person.getPhone1() != null && !person.getPhone1().equals("")) {
                                                writer.append("Phone1:" + Util.backupField(person.getPhone1()) + ",");
                                            }
                                            if (person.getFacebookId() != null && !person.getFacebookId().equals("")) {
                                                writer.append("FacebookId:" + Util.backupField(person.getFacebookId()) + ",");
                                            }
                                            if (person.getMessage() != null && !person.getMessage().equals("")) {
                                                writer.append("Message:" + Util.backupField(person.getMessage()) + ",");
                                            }
                                            // No newline is written between records, so the whole
                                            // backup is a single line. Restore depends on this,
                                            // because it reads only the first line; backupField
                                            // escapes ',', ';' and line breaks in the values.
                                            writer.append(";");
                                            // Pushes each finished record to the file before the
                                            // next one is built.
                                            writer.flush();
                                        }
                                        writer.close();
                                        // Posted rather than shown directly, because toasts must
                                        // be created on the UI thread.
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(activity, R.string.backupsuccess, Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    } catch (IOException e) {
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(activity, R.string.genericerror, Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                        e.printStackTrace();
                                    }

                                } catch (ParseException e) {
                                    e.printStackTrace();
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(activity, R.string.genericerror, Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }

                                // Reached after both the success path and either caught exception,
                                // so the helper is closed in those cases.
                                db.close();

                                // Posted after any toast above, so on the UI queue the dismiss
                                // runs after the toast has been shown.
                                activity.runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        progress.dismiss();
                                    }
                                });
                                // Set from this thread whether the backup succeeded or failed. The
                                // activity hands it to its caller when it finishes.
                                Intent resultIntent = new Intent();
                                resultIntent.putExtra("update", "update");
                                activity.setResult(Activity.RESULT_OK, resultIntent);
                            }
                        }).start();
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    // Does nothing. The alert dialog closes itself when either button is pressed.
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        backupconfirm.show();
    }

    /**
     * Asks for confirmation and, on yes, reads the backup file on a new thread and adds the people
     * in it to the database. People already stored are kept, not replaced.
     */
    public void doRestore() {
        AlertDialog.Builder restoreconfirm = new AlertDialog.Builder(getActivity());
        restoreconfirm.setTitle(R.string.warning0);
        restoreconfirm.setMessage(R.string.confirmrestore)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        getActivity().runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                // Same shared progress dialog as backup, assigned synchronously
                                // because the click already runs on the UI thread.
                                progress = ProgressDialog.show(getActivity(), getResources().getString(R.string.loading),
                                        getResources().getString(R.string.loading1), true);
                                progress.show();
                            }
                        });
                        // The activity is taken while the screen is shown: the fragment may be detached
                        // before the thread ends, and getActivity() is then null.
                        final Activity activity = getActivity();
                        new Thread(new Runnable() {
                            public void run() {
                                // As in backup, the captured activity is the context, since
                                // getActivity() may be null by the time this thread runs.
                                PersonOpenHelper db = new PersonOpenHelper(activity, null, null, 1);
                                db.getWritableDatabase();

                                try {
                                    File folder = new File(Environment.getExternalStorageDirectory().getPath() + "/parabens");
                                    // A missing folder and a missing file both lead to the same
                                    // not-found toast, in the else branches below.
                                    if (folder.exists()) {
                                        File file = new File(Environment.getExternalStorageDirectory().getPath() + "/parabens/data.txt");
                                        if (!file.exists()) {
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Toast.makeText(activity, R.string.bkpnotfound, Toast.LENGTH_SHORT).show();
                                                }
                                            });
                                        } else {
                                            // InputStreamReader and FileWriter both use the
                                            // platform default charset, so a file written by
                                            // backup on the same device decodes the same way.
                                            FileInputStream in = new FileInputStream(file);
                                            InputStreamReader inputStreamReader = new InputStreamReader(in);
                                            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

                                            // Only the first line is read, which holds the whole
                                            // backup because backup writes no newlines.
                                            String line = bufferedReader.readLine();
                                            // An empty backup file has no line to read
                                            String[] peopleData = line != null ? line.split(";") : new String[0];
                                            String[] personData;
                                            Person p;
                                            // split(";") drops trailing empty strings, so the ';'
                                            // that ends the last record does not produce an empty
                                            // extra record.
                                            for (int i = 0; i < peopleData.length; i++) {
                                                // The trailing comma of each record is also dropped
                                                // by split. For example,
                                                // "Ann,<birthday>,Phone0:555," gives ["Ann",
                                                // "<birthday>", "Phone0:555"], which is three fields
                                                // and not four.
                                                personData = peopleData[i].split(",");
                                                // A record without at least a name and a birthday
                                                // is skipped.
                                                if (personData.length < 2) continue;
                                                // Escapes are undone only after splitting, so an
                                                // escaped ',' or ';' inside a value cannot be taken
                                                // for a separator.
                                                for (int j = 0; j < personData.length; j++)
                                                    personData[j] = Util.restoredField(personData[j]);
                                                p = new Person();
                                                // Index 0 is the name and index 1 the birthday, the
                                                // order backup writes them in.
                                                p.setName(personData[0]);
                                                p.setBirthday(personData[1]);

                                                if (personData.length > 2) {
                                                    for (int j = 2; j < personData.length; j++) {
                                                        if (personData[j].contains("Email0")) {
                                                            p.setEmail0(personData[j].replaceAll("Email0:", ""));
                                                        }
                                                        if (personData[j].contains("Email1")) {
                                                            p.setEmail1(personData[j].replaceAll("Email1:", ""));
                                                        }
                                                        if (personData[j].contains("Phone0")) {
                                                            p.setPhone0(personData[j].replaceAll("Phone0:", ""));
                                                        }
                                                        if (personData[j].contains("Phone1")) {
                                                            p.setPhone1(personData[j].replaceAll("Phone1:", ""));
                                                        }
                                                        if (personData[j].contains("Message")) {
                                                            p.setMessage(personData[j].replaceAll("Message:", ""));
                                                        }
                                                        if (personData[j].contains("FacebookId")) {
                                                            p.setFacebookId(personData[j].replaceAll("FacebookId:", ""));
                                                        }
                                                    }
                                                }
                                                // Duplicates are checked only for people with a
                                                // FacebookId. A person with one is added only when
                                                // the helper finds no stored person with that id. A
                                                // person without one is added on every restore, so
                                                // restoring the same file twice stores that person
                                                // twice.
                                                if (p.getFacebookId() != null) {
                                                    if (db.getPersonByFacebookId(p.getFacebookId()) == null) {
                                                        db.addPerson(p);
                                                    }
                                                } else {
                                                    db.addPerson(p);
                                                }
                                            }
                                            // Closing the FileInputStream first closes the stream
                                            // the readers wrap, and the later closes act on
                                            // readers already at their end.
                                            in.close();
                                            inputStreamReader.close();
                                            bufferedReader.close();
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Toast.makeText(activity, R.string.restoresuccess, Toast.LENGTH_SHORT).show();
                                                }
                                            });
                                        }
                                    } else {
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(activity, R.string.bkpnotfound, Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }
                                } catch (IOException e) {
                                    // Covers failures opening or reading the file. Records added
                                    // before the failure stay in the database.
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(activity, R.string.genericerror, Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                    e.printStackTrace();
                                }

                                // Reached on every handled path, including the not-found branches.
                                db.close();

                                // The dismiss is posted after any result toast and reads the
                                // shared field when it runs.
                                activity.runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        progress.dismiss();
                                    }
                                });
                                // Set regardless of outcome, as in backup, so the caller is told
                                // to refresh even when nothing was restored.
                                Intent resultIntent = new Intent();
                                resultIntent.putExtra("update", "update");
                                activity.setResult(Activity.RESULT_OK, resultIntent);
                            }
                        }).start();
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        restoreconfirm.show();
    }

    /**
     * Unlike backup and restore, this runs directly in the click handler on the UI thread, with no
     * progress dialog or worker thread.
     */
    public void doRemove() {
        AlertDialog.Builder removeconfirm = new AlertDialog.Builder(getActivity());
        removeconfirm.setTitle(R.string.warning0);
        removeconfirm.setMessage(R.string.pref_removeallpeopleconfirm)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // getActivity() is read at click time, while the dialog it belongs to is
                        // still on screen.
                        PersonOpenHelper db = new PersonOpenHelper(getActivity(), null, null, 1);
                        db.getWritableDatabase();
                        // Clears the people through the helper's emptyPerson before the connection
                        // is closed.
                        db.emptyPerson();
                        db.close();
                        // Shown right away without runOnUiThread, because this code already runs
                        // on the UI thread.
                        Toast.makeText(getActivity(), R.string.dataremoved, Toast.LENGTH_SHORT).show();
                        Intent resultIntent = new Intent();
                        resultIntent.putExtra("update", "update");
                        // The same "update" result as the other actions, so the caller can refresh
                        // its list after the removal.
                        getActivity().setResult(Activity.RESULT_OK, resultIntent);
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        removeconfirm.show();
    }
}
