/*
 * Robolectric tests of the jokes database against the shipped data of five jokes. A manager opens
 * the database lazily on its first read and closes it on closeDB. The helper can delete the
 * database file, after which a new manager still finds all five jokes.
 */
package com.prilenex.robotic.bellinofree.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JokesDBManagerTest {

  private final Context context = RuntimeEnvironment.getApplication();

  @Test
  public void jokesFromTheShippedDatabase() {
    JokesDBManager jokes = new JokesDBManager(context);
    assertFalse(jokes.isDBOpen());
    List<String> all = jokes.getAllJokes();
    assertTrue(jokes.isDBOpen());
    assertEquals(5, all.size());
    assertEquals(all.size(), jokes.getJokeCount());
    // Id 1 gives the first joke of getAllJokes, so ids start at 1 in list order; 99 lies past the
    // five rows and gives null.
    assertEquals(all.get(0), jokes.getJoke(1));
    assertNull(jokes.getJoke(99));
    for (int i = 0; i < 20; i++) {
      // Twenty draws only check that each pick is one of the five jokes, not how picks spread.
      assertTrue(all.contains(jokes.getRandomJoke()));
    }
    jokes.closeDB();
    assertFalse(jokes.isDBOpen());
  }

  @Test
  public void deleteDatabaseRemovesTheFile() {
    JokesDbHelper helper = new JokesDbHelper(context);
    helper.getReadableDatabase();
    assertTrue(context.getDatabasePath(JokesDbHelper.DATABASE_NAME).isFile());
    assertTrue(helper.deleteDatabase());
    assertFalse(context.getDatabasePath(JokesDbHelper.DATABASE_NAME).exists());
    // The file was just removed, so a count of 5 shows that opening through a new manager builds
    // the database again.
    assertEquals(5, new JokesDBManager(context).getJokeCount());
  }

  @Test
  public void failedCopyDeletesTheEmptyDatabaseAndTheNextOpenCopiesAgain() {
    File copy = context.getDatabasePath("jokes.asset");
    // While this directory exists, opening the helper leaves no database file; once it is deleted,
    // the next open yields five jokes.
    assertTrue(copy.mkdirs());
    new JokesDbHelper(context).getReadableDatabase();
    assertFalse(context.getDatabasePath(JokesDbHelper.DATABASE_NAME).exists());
    assertTrue(copy.delete());
    assertEquals(5, new JokesDBManager(context).getJokeCount());
  }
}
