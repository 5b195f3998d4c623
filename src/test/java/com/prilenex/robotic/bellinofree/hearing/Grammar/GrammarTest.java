/*
 * Robolectric tests of Grammar's sentence checks, with the Grammar built from the application
 * context. Matching ignores case and surrounding spaces. Greetings and goodbyes count only at the
 * start of a sentence, and name returns the lowercased rest after its phrase. Questions must begin
 * with their phrase and end on an accepted word, with nothing after it.
 */
package com.prilenex.robotic.bellinofree.hearing.Grammar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GrammarTest {

  private final Grammar grammar = new Grammar(RuntimeEnvironment.getApplication());

  @Test
  public void greetingsAndByeMatchTheStartOfASentence() {
    assertTrue(grammar.checkGreeting("Hello there"));
    assertFalse(grammar.checkGreeting("well hello"));
    assertTrue(grammar.checkBye("Goodbye robot"));
    assertFalse(grammar.checkBye("say goodbye"));
  }

  @Test
  public void yesNoOrNeither() {
    assertTrue(grammar.checkYes("Yes it is"));
    assertFalse(grammar.checkYes("no"));
    // checkYes returns a Boolean with three outcomes: true for yes, false for no, null for a
    // sentence that is neither.
    assertNull(grammar.checkYes("maybe"));
  }

  @Test
  public void nameIsTheRestAfterThePhrase() {
    assertEquals("anna maria", grammar.checkName("My name is Anna Maria "));
    // The phrase alone gives an empty string, not null; null comes only when the phrase is
    // missing.
    assertEquals("", grammar.checkName("my name is"));
    assertNull(grammar.checkName("hello anna"));
  }

  @Test
  public void seeAndKnowNeedThePhraseAndExactlyOneEnding() {
    assertTrue(grammar.checkQuestionSeeMe("Do you see me"));
    assertTrue(grammar.checkQuestionSeeMe("can you see us "));
    // "now" after "me" fails, so the accepted ending must be the last word.
    assertFalse(grammar.checkQuestionSeeMe("do you see me now"));
    assertFalse(grammar.checkQuestionSeeMe("i see you"));
    assertTrue(grammar.checkQuestionKnowMe("who am i"));
    assertTrue(grammar.checkQuestionKnowMe("do you know me"));
    // This sentence is not know-me but does pass the joke check below, so the two checks are told
    // apart by the ending.
    assertFalse(grammar.checkQuestionKnowMe("do you know a joke"));
  }

  @Test
  public void jokeNeedsACommandAndAJokeWordAtTheEnd() {
    assertTrue(grammar.checkQuestionJoke("tell me a joke"));
    assertTrue(grammar.checkQuestionJoke("do you know a joke"));
    assertFalse(grammar.checkQuestionJoke("tell me a joke please"));
    // A joke word with no command phrase before it fails.
    assertFalse(grammar.checkQuestionJoke("a joke"));
  }

  @Test
  public void feelingAndOwnNameMatchWholeSentences() {
    assertTrue(grammar.checkQuestionHowAreYou("How are you"));
    assertFalse(grammar.checkQuestionHowAreYou("how are you today"));
    assertTrue(grammar.checkQuestionWhatsYourName("what is your name"));
    assertFalse(grammar.checkQuestionWhatsYourName("what is your name again"));
  }
}
