/*
 * Holds an ordered phrase list and ordered child rules; Grammar matches against the phrases
 * directly or reads children 0 and 1 for two-part matches.
 */
package com.prilenex.robotic.bellinofree.hearing.Grammar;

import java.util.ArrayList;

public class Rule {
    private ArrayList<String> words = new ArrayList<>();
    private ArrayList<Rule> RuleList = new ArrayList<>();

    Rule() {
    }

    public void addRule(Rule rule) {
        RuleList.add(rule);
    }

    public void addWord(String word) {
        words.add(word);
    }

    public ArrayList<Rule> getRuleList() {
        return RuleList;
    }

    public ArrayList<String> getWordList() {
        return words;
    }
}
