/*
 * Recognizes a few spoken intents by matching a sentence against phrase lists loaded from Android
 * string-array resources. The constructor stores the context and runs init, which fills one Rule
 * per intent. Single-list intents use the rule's own words. The see, know and joke intents use a
 * rule holding two child rules: a lead list and a trailing list. Each check method lowercases its
 * input and then tests for a prefix, whole-sentence equality, or a prefix plus a matching tail.
 */
package com.prilenex.robotic.bellinofree.hearing.Grammar;

import android.content.Context;

import com.prilenex.robotic.bellinofree.R;

public class Grammar {
    final String TAG = "GrammerTag";
    private Rule mRuleGreet;
    private Rule mRuleName;
    private Rule mRuleYes;
    private Rule mRuleNo;
    private Rule mRuleBye;
    private Rule mRuleSee;
    private Rule mRuleKnow;
    private Rule mRuleJoke;
    private Rule mRuleFeeling;
    private Rule mRuleOwnName;
    /**
     * Used only by init to read the string arrays; the rules are filled once during construction
     * and never reloaded.
     */
    private Context mContext;

    public Grammar(Context context) {
        mContext = context;
        init();
    }

    /**
     * Returns true as soon as the lowercased sentence starts with any greeting entry. Entries are
     * compared case-sensitively, so only lowercase entries can match. A null sentence throws on
     * toLowerCase.
     */
    public Boolean checkGreeting(String sentence) {
        sentence = sentence.toLowerCase();
        Boolean saidGreeting = false;
        for (String g : mRuleGreet.getWordList()) {
            if (sentence.startsWith(g)) {
                saidGreeting = true;
                break;
            }
        }
        return saidGreeting;
    }

    /**
     * Uses the same prefix test as checkGreeting, against the bye list.
     */
    public Boolean checkBye(String sentence) {
        sentence = sentence.toLowerCase();
        Boolean saidBye = false;
        for (String g : mRuleBye.getWordList()) {
            if (sentence.startsWith(g)) {
                saidBye = true;
                break;
            }
        }
        return saidBye;
    }

    // true for a yes word, false for a no word, null if neither matches
    public Boolean checkYes(String sentence) {
        sentence = sentence.toLowerCase();
        // Yes words are tried before no words, so a sentence that starts with entries from both
        // lists yields true.
        for (String g : mRuleYes.getWordList()) {
            if (sentence.startsWith(g)) {
                return true;
            }
        }
        for (String g : mRuleNo.getWordList()) {
            if (sentence.startsWith(g)) {
                return false;
            }
        }
        return null;
    }

    /**
     * Returns the text after the first matching name prefix, trimmed and already lowercased, or
     * null if no prefix matches. With the prefix "my name is", the sentence "My name is Anna "
     * gives "anna". A sentence that is only the prefix gives an empty string, not null.
     */
    public String checkName(String sentence) {
        String name = null;
        sentence = sentence.toLowerCase();
        for (String g : mRuleName.getWordList()) {
            if (sentence.startsWith(g)) {
                name = sentence.substring(g.length());
                name = name.trim();
                break;
            }
        }
        return name;
    }

    public Boolean checkQuestionSeeMe(String sentence) {
        boolean flag = false;
        sentence = sentence.toLowerCase();

        Rule lastRule;
        Rule firstRule;

        // Relies on init having added the two child rules: index 0 holds lead phrases, and index 1
        // holds the phrases that must form the whole rest of the sentence.
        firstRule = mRuleSee.getRuleList().get(0);
        for (String g : firstRule.getWordList()) {
            if (sentence.startsWith(g)) {
                String oneCmd = sentence.substring(g.length());
                if (oneCmd == null) continue;
                oneCmd = oneCmd.trim();
                lastRule = mRuleSee.getRuleList().get(1);
                for (String command : lastRule.getWordList()) {
                    // The remainder must equal a tail entry apart from case, so extra words after
                    // it make this comparison fail. On a miss, the outer loop goes on to any later
                    // lead phrase that also prefixes the sentence.
                    if (oneCmd.equalsIgnoreCase(command)) {
                        flag = true;
                        break;
                    }
                }

                if (flag) break;
            }
        }
        return flag;
    }

    public Boolean checkQuestionKnowMe(String sentence) {
        boolean flag = false;
        sentence = sentence.toLowerCase();

        Rule lastRule;
        Rule firstRule;

        // Uses the same two-part match as checkQuestionSeeMe, with the know lead and target lists.
        firstRule = mRuleKnow.getRuleList().get(0);
        for (String g : firstRule.getWordList()) {
            if (sentence.startsWith(g)) {
                String oneCmd = sentence.substring(g.length());
                if (oneCmd == null) continue;
                oneCmd = oneCmd.trim();
                lastRule = mRuleKnow.getRuleList().get(1);
                for (String command : lastRule.getWordList()) {
                    if (oneCmd.equalsIgnoreCase(command)) {
                        flag = true;
                        break;
                    }
                }

                if (flag) break;
            }
        }
        return flag;
    }

    public Boolean checkQuestionJoke(String sentence) {
        boolean flag = false;
        sentence = sentence.toLowerCase();
        Rule lastRule;
        Rule firstRule;
        firstRule = mRuleJoke.getRuleList().get(0);
        for (String g : firstRule.getWordList()) {
            if (sentence.startsWith(g)) { // starts with a tell command
                lastRule = mRuleJoke.getRuleList().get(1); // and ends with a joke word
                for (String command : lastRule.getWordList()) {
                    // Only the start and end are checked, so any words may sit in between, and in
                    // a short sentence the prefix and suffix may overlap. The suffix test is
                    // case-sensitive against the lowercased sentence.
                    if (sentence.endsWith(command)) {
                        flag = true;
                        break;
                    }
                }
                if (flag) break;
            }
        }
        return flag;
    }

    public Boolean checkQuestionHowAreYou(String sentence) {
        sentence = sentence.toLowerCase();
        for (String feel : mRuleFeeling.getWordList()) {
            // The whole sentence must equal a feeling entry ignoring case. No trimming is done, so
            // a stray leading or trailing space prevents a match.
            if (sentence.equalsIgnoreCase(feel)) {
                return true;
            }
        }
        return false;
    }

    public Boolean checkQuestionWhatsYourName(String sentence) {
        sentence = sentence.toLowerCase();
        for (String nickname : mRuleOwnName.getWordList()) {
            // Uses the same untrimmed whole-sentence match as checkQuestionHowAreYou, against the
            // list of names for the robot itself.
            if (sentence.equalsIgnoreCase(nickname)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Creates every rule before filling any, then copies each resource array into its rule in
     * order. Duplicate entries are kept, and array order decides which prefix is tried first.
     */
    private void init() {
        mRuleGreet = new Rule();
        mRuleName = new Rule();
        mRuleYes = new Rule();
        mRuleNo = new Rule();
        mRuleBye = new Rule();
        mRuleSee = new Rule();
        mRuleKnow = new Rule();
        mRuleJoke = new Rule();
        mRuleFeeling = new Rule();
        mRuleOwnName = new Rule();
        for (String g : mContext.getResources().getStringArray(R.array.greet)) {
            mRuleGreet.addWord(g);
        }
        for (String g : mContext.getResources().getStringArray(R.array.my_name_is)) {
            mRuleName.addWord(g);
        }
        for (String g : mContext.getResources().getStringArray(R.array.bye)) {
            mRuleBye.addWord(g);
        }
        for (String g : mContext.getResources().getStringArray(R.array.yes)) {
            mRuleYes.addWord(g);
        }
        for (String g : mContext.getResources().getStringArray(R.array.no)) {
            mRuleNo.addWord(g);
        }
        for (String g : mContext.getResources().getStringArray(R.array.your_name)) {
            mRuleOwnName.addWord(g);
        }

        // firstRule and lastRule are reused for the know and joke rules below; each pair is new, so
        // the rules share no lists.
        Rule firstRule = new Rule();
        Rule lastRule = new Rule();
        for (String g : mContext.getResources().getStringArray(R.array.command_see)) {
            firstRule.addWord(g);
        }
        for (String g : mContext.getResources().getStringArray(R.array.command_see_who)) {
            lastRule.addWord(g);
        }
        mRuleSee.addRule(firstRule);
        mRuleSee.addRule(lastRule);

        firstRule = new Rule();
        lastRule = new Rule();
        for (String g : mContext.getResources().getStringArray(R.array.command_know)) {
            firstRule.addWord(g);
        }
        for (String g : mContext.getResources().getStringArray(R.array.command_know_who)) {
            lastRule.addWord(g);
        }
        mRuleKnow.addRule(firstRule);
        mRuleKnow.addRule(lastRule);

        firstRule = new Rule();
        lastRule = new Rule();
        for (String g : mContext.getResources().getStringArray(R.array.tell_command)) {
            firstRule.addWord(g);
        }
        for (String g : mContext.getResources().getStringArray(R.array.joke)) {
            lastRule.addWord(g);
        }
        mRuleJoke.addRule(firstRule);
        mRuleJoke.addRule(lastRule);

        for (String g : mContext.getResources().getStringArray(R.array.feeling)) {
            mRuleFeeling.addWord(g);
        }
    }
}
