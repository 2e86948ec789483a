/*
 * Stores and reads Person records in one SQLite table named person, with SQLiteOpenHelper creating
 * the database on first open. The insert and update methods bind each field into a compiled
 * statement. A null field becomes an empty string, SQL NULL or a default date, depending on the
 * column, and birthdayM is derived from the birthday. The list queries clear the shared people
 * list, copy each row into a new Person and return that same list, so a list returned earlier is
 * emptied and refilled by the next list call. Each method gets its own database handle from
 * getWritableDatabase.
 */
package com.rallenex.parabenslite.sqlite;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.Build;

import com.rallenex.parabenslite.entity.Person;

import java.text.ParseException;
import java.util.ArrayList;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class PersonOpenHelper extends SQLiteOpenHelper {

	/**
	 * File name handed to the superclass, so every instance opens the same database whatever name
	 * the caller passes.
	 */
	private static String DATABASENAME="parabens.db";
	/**
	 * Shared result list reused by the three list queries; each clears it first, so a list a
	 * caller still holds changes on the next such call.
	 */
	private ArrayList<Person> people = new ArrayList<Person>();
	
	
	public PersonOpenHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		// The name, factory and version arguments are ignored: the file is always parabens.db,
		// with the default cursor factory and schema version 1.
		super(context, DATABASENAME, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs only when the database file does not exist yet. name and birthday are the only NOT
		// NULL columns, which is why the writers substitute values for them.
		db.execSQL("CREATE TABLE person(id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"name TEXT not null," +
				"birthday DATETIME not null," +
				"email0 TEXT," +
				"email1 TEXT,"+
				"phone0 TEXT," +
				"phone1 TEXT," +
				"picture BLOB," +
				"message TEXT," +
				"birthdayM TEXT," +
				"facebookId TEXT)");
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}
	
	
	/**
	 * Inserts one new row; person's id is not read, because the table assigns it.
	 */
	public void addPerson(Person person)
	{
		SQLiteDatabase db= getWritableDatabase();
		// The ten placeholders follow this column order, and the bind indexes 1 to 10 below must
		// match it.
		String sql ="INSERT INTO person (name, birthday, email0, email1, phone0, phone1, picture, message, birthdayM, facebookId) VALUES(?,?,?,?,?,?,?,?,?,?)";

		SQLiteStatement insertStmt=db.compileStatement(sql);

		insertStmt.clearBindings();
		if(person.getName()!=null )
		{
			insertStmt.bindString(1, person.getName());
		}
		else
		{
			// A null name becomes an empty string, because the column is NOT NULL.
			insertStmt.bindString(1, "");
		}
		if(person.getBirthday()!=null )
		{
			insertStmt.bindString(2, person.getBirthday());
		}
		else
		{
			// A null birthday is stored as 2013-01-01 to satisfy NOT NULL; the same date feeds
			// birthdayM below.
			insertStmt.bindString(2, "2013-01-01");
		}
		if(person.getEmail0()!=null )
		{
			insertStmt.bindString(3, person.getEmail0());
		}
		else
		{
			// Optional text and blob columns get SQL NULL when the field is null.
			insertStmt.bindNull(3);
		}
		if(person.getEmail1()!=null )
		{
			insertStmt.bindString(4, person.getEmail1());
		}
		else
		{
			insertStmt.bindNull(4);
		}
		if(person.getPhone0()!=null )
		{
			insertStmt.bindString(5, person.getPhone0());
		}
		else
		{
			insertStmt.bindNull(5);
		}
		if(person.getPhone1()!=null )
		{
			insertStmt.bindString(6, person.getPhone1());
		}
		else
		{
			insertStmt.bindNull(6);
		}
		if(person.getPicture()!=null )
		{
			insertStmt.bindBlob(7,person.getPicture());
		}
		else
		{
			insertStmt.bindNull(7);
		}
		if(person.getMessage()!=null )
		{
			insertStmt.bindString(8, person.getMessage());
		}
		else
		{
			insertStmt.bindNull(8);
		}
		
		// birthdayM keeps month and day on a fixed year so birthdays sort by date in the year
		String[] birthday;
		// A full date splits into year, month and day: 1985-07-23 gives [1985, 07, 23] and binds
		// 2000-07-23.
		birthday=(person.getBirthday()!=null ? person.getBirthday() : "2013-01-01").split("-");
		if(birthday.length>2)
		{
			insertStmt.bindString(9, "2000-"+birthday[1]+"-"+birthday[2]);
		}
		else
		{
			// With two parts, as in 07-23, they are taken as month and day, giving 2000-07-23; a
			// birthday without any '-' leaves one part and throws ArrayIndexOutOfBoundsException
			// here.
			insertStmt.bindString(9, "2000-"+birthday[0]+"-"+birthday[1]);
		}
		if(person.getFacebookId()!=null )
		{
			insertStmt.bindString(10, person.getFacebookId());
		}
		else
		{
			// A null facebookId is stored as an empty string, not NULL, so such rows match a
			// lookup for "" in getPersonByFacebookId.
			insertStmt.bindString(10, "");
		}
		
		insertStmt.executeInsert();
		insertStmt.close();
		db.close();
	}

	/**
	 * Overwrites the row whose id equals person.getId(), using the same null defaults and
	 * birthdayM rule as addPerson. facebookId is not in the SET list, so it keeps its stored
	 * value; if no row has that id, nothing changes.
	 */
	public void updatePerson(Person person)
	{
		SQLiteDatabase db= getWritableDatabase();
		String sql ="UPDATE person set name = ?, birthday = ?, email0 = ?, email1 = ?, phone0 = ?, phone1 = ?, picture = ?, message = ?, birthdayM = ? where id = ?";

		SQLiteStatement updateStmt=db.compileStatement(sql);
		
		updateStmt.clearBindings();
		if(person.getName()!=null )
		{
			updateStmt.bindString(1, person.getName());
		}
		else
		{
			updateStmt.bindString(1, "");
		}
		if(person.getBirthday()!=null )
		{
			updateStmt.bindString(2, person.getBirthday());
		}
		else
		{
			updateStmt.bindString(2, "2013-01-01");
		}
		if(person.getEmail0()!=null )
		{
			updateStmt.bindString(3, person.getEmail0());
		}
		else
		{
			updateStmt.bindNull(3);
		}
		if(person.getEmail1()!=null )
		{
			updateStmt.bindString(4, person.getEmail1());
		}
		else
		{
			updateStmt.bindNull(4);
		}
		if(person.getPhone0()!=null )
		{
			updateStmt.bindString(5, person.getPhone0());
		}
		else
		{
			updateStmt.bindNull(5);
		}
		if(person.getPhone1()!=null )
		{
			updateStmt.bindString(6, person.getPhone1());
		}
		else
		{
			updateStmt.bindNull(6);
		}
		if(person.getPicture()!=null )
		{
			updateStmt.bindBlob(7,person.getPicture());
		}
		else
		{
			updateStmt.bindNull(7);
		}
		if(person.getMessage()!=null )
		{
			updateStmt.bindString(8, person.getMessage());
		}
		else
		{
			updateStmt.bindNull(8);
		}
		
		String[] birthday;
		birthday=(person.getBirthday()!=null ? person.getBirthday() : "2013-01-01").split("-");
		if(birthday.length>2)
		{
			updateStmt.bindString(9, "2000-"+birthday[1]+"-"+birthday[2]);
		}
		else
		{
			updateStmt.bindString(9, "2000-"+birthday[0]+"-"+birthday[1]);
		}
		
		// Binds the WHERE id as the tenth placeholder.
		updateStmt.bindLong(10, person.getId());
		
		// executeUpdateDelete exists only from Honeycomb on, so older versions run plain execute;
		// neither result is used.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
		{
			updateStmt.execute();
		}
		else
		{
			updateStmt.executeUpdateDelete();
		}
		updateStmt.close();
		db.close();
		
	}

	/**
	 * Deletes every row but keeps the table; any exception is printed and swallowed, so the caller
	 * gets no failure signal.
	 */
	public void emptyPerson()
	{
		try
		{
			SQLiteDatabase db= getWritableDatabase();
			db.execSQL("delete from person");
			db.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public void removePerson(String id)
	{
		try
		{
			String[] args = {id};
			// The id is bound as text, and SQLite applies the column's integer affinity, so "5"
			// matches id 5; a non-matching id deletes nothing, and errors are printed, not thrown.
			getWritableDatabase().delete("person", "id=?", args);
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Returns all rows ordered by name, ignoring case, in the shared people list.
	 */
	public ArrayList<Person> getPeopleByName() throws ParseException {
		people.clear();
		SQLiteDatabase db = getWritableDatabase();
		Cursor cursor = db.rawQuery("select * from person order by name COLLATE NOCASE", null);
		// An empty table skips the loop and returns the cleared, empty list.
		if(cursor.getCount()!=0){
			if (cursor.moveToFirst()) {
				do {
					Person person = new Person();
					person.setId(cursor.getInt(cursor.getColumnIndex("id")));
					person.setName(cursor.getString(cursor.getColumnIndex("name")));
					person.setBirthday(cursor.getString(cursor.getColumnIndex("birthday")));
					person.setEmail0(cursor.getString(cursor.getColumnIndex("email0")));
					person.setEmail1(cursor.getString(cursor.getColumnIndex("email1")));
					person.setPhone0(cursor.getString(cursor.getColumnIndex("phone0")));
					person.setPhone1(cursor.getString(cursor.getColumnIndex("phone1")));
					person.setPicture(cursor.getBlob(cursor.getColumnIndex("picture")));
					person.setMessage(cursor.getString(cursor.getColumnIndex("message")));
					// birthdayM is not copied into Person; within this class it only drives the
					// ordering in getPeopleByBirthday.
					person.setFacebookId(cursor.getString(cursor.getColumnIndex("facebookId")));
					people.add(person);
				}while(cursor.moveToNext());
			}
		}
		cursor.close();
		db.close();
		return people;
	}

	/**
	 * Substring match: the name is wrapped in % wildcards, so "an" matches Ann and Dana, and
	 * SQLite LIKE ignores ASCII case by default. A % or _ inside name also acts as a wildcard, and
	 * a null name becomes the pattern %null%.
	 */
	public ArrayList<Person> getByName(String name) throws ParseException {
		people.clear();
		SQLiteDatabase db = getWritableDatabase();
		Cursor cursor = db.rawQuery("select * from person where name like ? order by name COLLATE NOCASE", new String[] {"%"+name+"%"});
		if(cursor.getCount()!=0){
			if (cursor.moveToFirst()) {
				do {
					Person person = new Person();
					person.setId(cursor.getInt(cursor.getColumnIndex("id")));
					person.setName(cursor.getString(cursor.getColumnIndex("name")));
					person.setBirthday(cursor.getString(cursor.getColumnIndex("birthday")));
					person.setEmail0(cursor.getString(cursor.getColumnIndex("email0")));
					person.setEmail1(cursor.getString(cursor.getColumnIndex("email1")));
					person.setPhone0(cursor.getString(cursor.getColumnIndex("phone0")));
					person.setPhone1(cursor.getString(cursor.getColumnIndex("phone1")));
					person.setPicture(cursor.getBlob(cursor.getColumnIndex("picture")));
					person.setMessage(cursor.getString(cursor.getColumnIndex("message")));
					person.setFacebookId(cursor.getString(cursor.getColumnIndex("facebookId")));
					people.add(person);
				}while(cursor.moveToNext());
			}
		}
		
		cursor.close();
		db.close();
		return people;
	}


	/**
	 * Every birthdayM shares the year 2000, so rows sort by month and day: 2000-01-05 comes before
	 * 2000-12-30 whatever the birth years. An unpadded value such as 2000-7-3 makes date() return
	 * NULL, which sorts first.
	 */
	public ArrayList<Person> getPeopleByBirthday() throws ParseException {
		people.clear();
		SQLiteDatabase db = getWritableDatabase();
		Cursor cursor = db.rawQuery("select * from person order by date(birthdayM)", null);
		if(cursor.getCount()!=0){
			if (cursor.moveToFirst()) {
				do {
					Person person = new Person();
					person.setId(cursor.getInt(cursor.getColumnIndex("id")));
					person.setName(cursor.getString(cursor.getColumnIndex("name")));
					person.setBirthday(cursor.getString(cursor.getColumnIndex("birthday")));
					person.setEmail0(cursor.getString(cursor.getColumnIndex("email0")));
					person.setEmail1(cursor.getString(cursor.getColumnIndex("email1")));
					person.setPhone0(cursor.getString(cursor.getColumnIndex("phone0")));
					person.setPhone1(cursor.getString(cursor.getColumnIndex("phone1")));
					person.setPicture(cursor.getBlob(cursor.getColumnIndex("picture")));
					person.setMessage(cursor.getString(cursor.getColumnIndex("message")));
					person.setFacebookId(cursor.getString(cursor.getColumnIndex("facebookId")));
					people.add(person);
				}while(cursor.moveToNext());
			}
		}
		cursor.close();
		db.close();
		return people;
	}


	/**
	 * Returns the matching row, or null when no row has that id.
	 */
	public Person getPersonById(int personId) throws ParseException {
		Person person=null;
		SQLiteDatabase db =getWritableDatabase();
		Cursor cursor;
		cursor= db.rawQuery("select * from person where id = ?", new String[] {String.valueOf(personId)});
		if(cursor.getCount()!=0){
			if(cursor.moveToFirst())
			{
				person=new Person();
				person.setId(cursor.getInt(cursor.getColumnIndex("id")));
				person.setName(cursor.getString(cursor.getColumnIndex("name")));
				person.setBirthday(cursor.getString(cursor.getColumnIndex("birthday")));
				person.setEmail0(cursor.getString(cursor.getColumnIndex("email0")));
				person.setEmail1(cursor.getString(cursor.getColumnIndex("email1")));
				person.setPhone0(cursor.getString(cursor.getColumnIndex("phone0")));
				person.setPhone1(cursor.getString(cursor.getColumnIndex("phone1")));
				person.setPicture(cursor.getBlob(cursor.getColumnIndex("picture")));
				person.setMessage(cursor.getString(cursor.getColumnIndex("message")));
				person.setFacebookId(cursor.getString(cursor.getColumnIndex("facebookId")));
			}
		}
		cursor.close();
		db.close();
		return person;
	}

	/**
	 * Returns the first row whose facebookId equals the argument, or null if none does. Passing ""
	 * returns a row saved without one, and String.valueOf turns a null argument into the text
	 * "null".
	 */
	public Person getPersonByFacebookId(String facebookId) {
		Person person=null;
		SQLiteDatabase db =getWritableDatabase();
		Cursor cursor;
		cursor= db.rawQuery("select * from person where facebookId = ?", new String[] {String.valueOf(facebookId)});
		if(cursor.getCount()!=0){
			if(cursor.moveToFirst())
			{
				person=new Person();
				person.setId(cursor.getInt(cursor.getColumnIndex("id")));
				person.setName(cursor.getString(cursor.getColumnIndex("name")));
				person.setBirthday(cursor.getString(cursor.getColumnIndex("birthday")));
				person.setEmail0(cursor.getString(cursor.getColumnIndex("email0")));
				person.setEmail1(cursor.getString(cursor.getColumnIndex("email1")));
				person.setPhone0(cursor.getString(cursor.getColumnIndex("phone0")));
				person.setPhone1(cursor.getString(cursor.getColumnIndex("phone1")));
				person.setPicture(cursor.getBlob(cursor.getColumnIndex("picture")));
				person.setMessage(cursor.getString(cursor.getColumnIndex("message")));
				person.setFacebookId(cursor.getString(cursor.getColumnIndex("facebookId")));
			}
		}
		cursor.close();
		db.close();
		return person;
	}

}
