/*
 * Pairs a spinner row's title with the id the adapter reports as that row's item id.
 */
package com.allalix.moves.ui.phone;

class SpinnerItem {

    String title;
    int id;

    public SpinnerItem(String title, int id) {
        this.title = title;
        this.id = id;
    }
}
