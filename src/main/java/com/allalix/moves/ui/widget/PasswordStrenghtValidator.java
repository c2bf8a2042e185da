package com.allalix.moves.ui.widget;

import android.content.Context;
import android.view.View;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Estimates how hard a password is to guess and reports a score through onResult: 0 (guessed at
 * once) to 4 (very strong), -1 when there is nothing to score. The estimate is the number of
 * guesses an attacker needs, from the size of the character pool and the length, with repeated
 * characters, keyboard/alphabet runs and common passwords counting for little.
 */
public class PasswordStrenghtValidator extends View {

    private static final Set<String> COMMON = new HashSet<String>(Arrays.asList(
            "password", "password1", "123456", "1234567", "12345678", "123456789", "1234567890",
            "qwerty", "qwertyuiop", "abc123", "111111", "123123", "letmein", "welcome", "monkey",
            "dragon", "football", "baseball", "iloveyou", "trustno1", "sunshine", "master",
            "shadow", "superman", "princess", "passw0rd", "starwars", "whatever", "654321",
            "000000", "asdfgh", "asdfghjkl", "zxcvbnm", "qazwsx", "access", "login", "admin"));

    private static final String[] RUNS = {
            "abcdefghijklmnopqrstuvwxyz", "0123456789", "qwertyuiop", "asdfghjkl", "zxcvbnm"};

    public PasswordStrenghtValidator(Context context) {
        super(context);
    }

    /**
     * Scores the password and hands the score to onResult.
     */
    public void validate(String password) {
        onResult(password, score(password));
    }

    /**
     * Receives the score of a validated password; override to show it.
     */
    protected void onResult(String password, int strength) {
    }

    static int score(String password) {
        if (password == null || password.length() == 0) {
            return -1;
        }
        final String lower = password.toLowerCase(Locale.US);
        if (COMMON.contains(lower)) {
            return 0;
        }
        final double log10Guesses = Math.log10(poolSize(password)) * effectiveLength(lower);
        if (log10Guesses < 4) {
            return 0;
        } else if (log10Guesses < 7) {
            return 1;
        } else if (log10Guesses < 10) {
            return 2;
        } else if (log10Guesses < 12) {
            return 3;
        }
        return 4;
    }

    private static int poolSize(String password) {
        boolean lower = false, upper = false, digit = false, symbol = false, other = false;
        for (int i = 0; i < password.length(); i++) {
            final char c = password.charAt(i);
            if (c >= 'a' && c <= 'z') {
                lower = true;
            } else if (c >= 'A' && c <= 'Z') {
                upper = true;
            } else if (c >= '0' && c <= '9') {
                digit = true;
            } else if (c < 128) {
                symbol = true;
            } else {
                other = true;
            }
        }
        int pool = 0;
        if (lower) pool += 26;
        if (upper) pool += 26;
        if (digit) pool += 10;
        if (symbol) pool += 33;
        if (other) pool += 100;
        return pool;
    }

    /**
     * Counts a character fully only when it neither repeats the one before it nor continues a run
     * (alphabet, digits, keyboard row, either direction); those count a quarter.
     */
    private static double effectiveLength(String lower) {
        double length = 1;
        for (int i = 1; i < lower.length(); i++) {
            final char prev = lower.charAt(i - 1);
            final char c = lower.charAt(i);
            if (c == prev || continuesRun(prev, c)) {
                length += 0.25;
            } else {
                length += 1;
            }
        }
        return length;
    }

    private static boolean continuesRun(char prev, char c) {
        for (String run : RUNS) {
            final int p = run.indexOf(prev);
            if (p >= 0 && ((p + 1 < run.length() && run.charAt(p + 1) == c) || (p > 0 && run.charAt(p - 1) == c))) {
                return true;
            }
        }
        return false;
    }
}
