/*
 * Mutable accumulator for one activity key's summed value and its measure type.
 */
package com.allalix.moves.service;

class ActivityTotal {

    String activity;
    long total;
    String type;
}
