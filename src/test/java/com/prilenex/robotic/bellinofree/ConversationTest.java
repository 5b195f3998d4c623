package com.prilenex.robotic.bellinofree;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConversationTest {

  private Phone phone;

  @Before
  public void setUp() {
    phone = new Phone();
    phone.waitUntilListening();
  }

  @After
  public void tearDown() {
    phone.stop();
  }

  @Test
  public void helloThenQuestions() {
    assertEquals(Arrays.asList("Hello! Nice to see you."), phone.answer("hello"));
    assertEquals(Arrays.asList("I am fine, thank you."), phone.answer("how are you"));
    assertEquals(Arrays.asList("My name is Tobi."), phone.answer("what is your name"));
  }
}
