/*
 * Applies the developer user edit dialog. When Change is pressed, it reads both text fields and,
 * only if neither is empty, switches the profile to that user id and key. It then reruns
 * showDeveloperSettings so the summaries show the new values.
 */
package com.allalix.moves.ui.campaigns;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.EditText;

class UserEditClickListener implements DialogInterface.OnClickListener {
    final BasePreferences owner;
    final EditText userIdText;
    final EditText authKeyText;

    UserEditClickListener(BasePreferences owner, EditText userIdText, EditText authKeyText) {
        this.owner = owner;
        this.userIdText = userIdText;
        this.authKeyText = authKeyText;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String userId = this.userIdText.getText().toString();
        String authKey = this.authKeyText.getText().toString();
        if(!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(authKey)) {
            this.owner.profile.changeUser(userId, authKey);
            this.owner.showDeveloperSettings(); //update
        }
    }
}
