/*
 * Callback contract through which a selected Alert is handed to its receiver.
 */
package com.allalix.moves.ui;

import com.allalix.moves.alert.Alert;

public interface AlertActionHandler {
    public void onSelected(Alert model);
}
