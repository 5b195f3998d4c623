/*
 * Reads jokes from the computer table through the helper's readable database. Each query method
 * opens the database itself when it is not open yet, so openDB needs no earlier call, and after
 * closeDB the next query reopens it. getRandomJoke builds on getJokeCount and getJoke by drawing
 * an id between 1 and the row count.
 */
package com.prilenex.robotic.bellinofree.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class JokesDBManager {
    private JokesDbHelper jokesDbHelper;
    private SQLiteDatabase mDatabase;

    public JokesDBManager(Context context) {
        jokesDbHelper = new JokesDbHelper(context);
    }

    public void openDB() {
        mDatabase = jokesDbHelper.getReadableDatabase();
    }

    public boolean isDBOpen() {
        return mDatabase != null && mDatabase.isOpen();
    }

    public void closeDB() {
        mDatabase.close();
    }

    public String getJoke(int id) {
        String answer = null;

        if (!isDBOpen())
            openDB();

        Cursor cursor = mDatabase.query(JokesDbHelper.TABLE_COMPUTER,
                new String[]{ JokesDbHelper.COLUMN_ID, JokesDbHelper.COLUMN_JOKE },
                JokesDbHelper.COLUMN_ID + "= ?", new String[] { String.valueOf(id) },
                null, null, null, null);

        // Column 1 is the joke, because column 0 is the requested _id. An id with no matching row
        // leaves answer as null.
        if(cursor.moveToFirst())
            answer = cursor.getString(1);
        cursor.close();

        return answer;
    }

    public int getJokeCount()
    {
        if (!isDBOpen())
            openDB();

        String countQuery = "SELECT * FROM computer";
        Cursor cursor = mDatabase.rawQuery(countQuery, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    public String getRandomJoke()
    {
        Random rand = new Random();
        int maxJokes = getJokeCount();
        // nextInt(maxJokes) yields 0..maxJokes-1, so the shift gives ids 1..maxJokes; with 5 rows
        // it draws 1 to 5. An empty table gives nextInt(0), which throws IllegalArgumentException.
        int randNum = rand.nextInt(maxJokes) + 1;

        return getJoke(randNum);
    }

    public List<String> getAllJokes() {
        if (!isDBOpen())
            openDB();

        List<String> jokesList = new ArrayList<>();
        String selectQuery = "SELECT * FROM computer";
        Cursor cursor = mDatabase.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                jokesList.add(cursor.getString(1));
            } while (cursor.moveToNext());
        }
        cursor.close();

        return jokesList;
    }
}
