package com.allalix.moves.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.allalix.moves.appinfo.AppInfo;
import com.allalix.moves.collector.service.CollectorService;
import com.allalix.moves.log.Logger;
import com.allalix.moves.provider.DailySummaryTable;
import com.allalix.moves.provider.MovesContract.Event;
import com.allalix.moves.service.AccountSyncService;
import com.allalix.moves.service.ActivityNotificationService;
import com.allalix.moves.service.SummarySyncService;
import com.allalix.moves.ui.account.ChangeEmailFragment;
import com.allalix.moves.ui.phone.CreateAccountActivity;
import com.allalix.moves.ui.phone.HoneycombSettingsActivity;
import com.allalix.moves.ui.phone.LegacySettingsActivity;
import com.allalix.moves.ui.phone.PermissionActivity;
import com.allalix.moves.ui.phone.SimpleAccountActivity;
import com.allalix.moves.ui.phone.SimpleWebViewActivity;
import com.allalix.moves.ui.phone.StartActivity;
import com.allalix.moves.ui.phone.apps.AppInfoActivity;
import com.allalix.moves.ui.phone.apps.AppsActivity;

import java.util.ArrayList;
import java.util.Set;

/**
 * Helper class to construct commonly used intents
 */
public class Intents {

    private static final String TAG = Logger.tagFor(Intents.class);

    private Intents() {}
    
    /*
     * Activities
     */

    public static Intent viewWebPageIntent(Context context, String url, String title) {
        // The url becomes the intent data, and the explicit component means only
        // SimpleWebViewActivity receives it.
        Intent result = new Intent(Intent.ACTION_VIEW, Uri.parse(url),
                context, SimpleWebViewActivity.class);
        result.putExtra(Intent.EXTRA_TITLE, title);
        return result;
    }

    /**
     * Matches the collections item mime type together with any of the given actions.
     */
    public static IntentFilter collectionFilter(String... actions) {
        try {
            IntentFilter result = new IntentFilter();
            result.addDataType("vnd.android.cursor.item/vnd.moves.collections");
            for (String action : actions) {
                result.addAction(action);
            }
            return result;
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new IllegalStateException("failed to set mime type for collection filter", e);
        }
    }

    /**
     * Generates a string representation of an intent suitable for logging
     * 
     * @param intent intent to be transformed in string
     * @return textual representation of the intent
     */
    public static String toDebugString(Intent intent) {
        // Null in, null out, so this can be used inline in log calls.
        if (intent == null) {
            return null;
        } else {
            StringBuilder builder = new StringBuilder();
            builder.append(intent.toString());
            builder.append(", dataString: ").append(intent.getDataString()).append("}");
            builder.append(", extras: {");
            Bundle extras = intent.getExtras();
            if (extras != null) {
                Set<String> keys = extras.keySet();
                for (String key : keys) {
                    builder.append(key).append("=").append(extras.get(key));
                    builder.append(";");
                }
            } else {
                builder.append("null");
            }
            builder.append("}, flags: ").append(intent.getFlags());
            return builder.toString();
        }
    }

    /*
     * Broadcast intents Different from actions in that they only need to contain actions, other
     * intent fields such as extras are not used. When registering a receiver, they need to be
     * wrapped in an {@code IntentFilter}
     */

    public static IntentFilter connectivityChangeFilter() {
        return new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    }    
    
    /*
     * Service intents: Constructing an intent. The difference between a broadcast intent and a
     * service intent is that extras are used: the same intent with the same action may start
     * different services.
     */

    public static Intent activityNotificationIntent(Context context, Uri summaryUri,
            boolean notifications) {
        // A null summary uri falls back to yesterday's summary.
        if (summaryUri == null) {
            summaryUri = DailySummaryTable.yesterdayUri();
        }
        return new Intent(ActivityNotificationService.updateRecordsAction, summaryUri, context,
                ActivityNotificationService.class).putExtra(
                        ActivityNotificationService.notificationsExtra, notifications);
    }

    public static Intent settingsIntent(Context context) {
        Intent result = null;
        // Honeycomb and later get HoneycombSettingsActivity; older platforms get the legacy
        // screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            result = new Intent(context, HoneycombSettingsActivity.class);
        } else {
            result = new Intent(context, LegacySettingsActivity.class);
        }
        return result;
    }

    public static Intent startIntent(Context context) {
        Intent intent = new Intent(context, StartActivity.class);
        // NEW_TASK with CLEAR_TASK discards the existing task so StartActivity becomes its root;
        // CLEAR_TASK has no effect without NEW_TASK.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }
    
    public static Intent createAccountIntent(Context context) {
        return new Intent(context, CreateAccountActivity.class);
    }

    /**
     * The AccountSyncService intents differ only by action: credentials here, history and profile
     * below.
     */
    public static Intent accountSyncIntent(Context context) {
        return new Intent(AccountSyncService.actionSyncCredentials, null, context, 
                AccountSyncService.class);
    }

    public static Intent accountSettingsIntent(Context context) {
        return SimpleAccountActivity.createIntent(context, ChangeEmailFragment.class, Bundle.EMPTY);
    }
    
    public static Intent accountSyncRequestIntent(Context context) {
        return new Intent(AccountSyncService.actionSyncHistory, null, context,
                AccountSyncService.class);
    }    
    
    public static Intent summarySyncIntent(Context context, Uri summaryUri, boolean serial, 
            boolean updateActivity) {
        // The summary uri is carried as the intent data, with both flags as extras.
        return new Intent(Intent.ACTION_SYNC, summaryUri, context, SummarySyncService.class)
                .putExtra(SummarySyncService.EXTRA_SERIAL, serial)
                .putExtra(SummarySyncService.EXTRA_UPDATE_RECORDS, updateActivity);
    }

    /**
     * Starts one {@link SummarySyncService} for each summary uri in the array list
     * 
     * @param context the context
     * @param uris list of summary uris to sync 
     * @param serial true if syncs should be performed one by one serially
     * @param updateActivity true if a broadcast for potential activity updates should be sent
     *      after a particular sync is performed
     */
    public static void startSummarySyncs(Context context, ArrayList<Uri> uris, boolean serial, 
            boolean updateActivity) {
        // One service start per uri, in list order; an empty list starts nothing and a null list
        // throws.
        int n = uris.size();
        for (int i = 0; i < n; i++) {
            Uri summaryUri = uris.get(i);
            Intent summarySync = summarySyncIntent(context, summaryUri, serial, updateActivity);
            context.startService(summarySync);
        }        
    }
    
    public static Intent accountSyncPeriodicIntent(Context context) {
        return new Intent(AccountSyncService.actionSyncProfile, null, context,
                AccountSyncService.class);
    }

    /*
     * Filters
     */

    /**
     * Builds an intent filter with the given list of {@code actions}.
     * 
     * @see IntentFilter
     */
    public static IntentFilter actionFilter(String... actions) {
        // With no actions the returned filter has no actions at all.
        IntentFilter result = new IntentFilter();
        int n = actions.length;
        for (int i = 0; i < n; i++) {
            result.addAction(actions[i]);
        }
        return result;
    }

    /*
     * Collector service
     */

    public static void startCollectorService(Context context, Event event) {
        context.startService(collectorIntent(context, event));
    }

    public static Intent collectorIntent(Context context, Event event) {
        // The event travels as an extra, so Event must be Parcelable or Serializable for this
        // overload to compile.
        return new Intent(CollectorService.eventAction, null, context, CollectorService.class)
                .putExtra(CollectorService.eventExtra, event);
    }

    /*
     * Apps
     */

    public static Intent appsIntent(Context context) {
        return new Intent(context, AppsActivity.class);
    }

    public static Intent appInfoIntent(Context context, AppInfo appInfo) {
        // The info url becomes the intent data and the whole AppInfo travels as its JSON string.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(appInfo.getInfoUrl()), context,
                AppInfoActivity.class).putExtra(AppInfoActivity.APP_INFO_EXTRA, appInfo.toJsonString());
    }

    /*
     * Permissions
     */

    public static Intent locationPermissionIntent(Context context) {
        // PermissionActivity tells requests apart by the requestExtra value: "location_service"
        // here, "runtime_permission" below.
        return new Intent(context, PermissionActivity.class).putExtra(
                PermissionActivity.requestExtra, "location_service");
    }

    public static Intent runtimePermissionIntent(Context context, String[] permissions) {
        return new Intent(context, PermissionActivity.class)
                .putExtra(PermissionActivity.requestExtra, "runtime_permission")
                .putExtra(PermissionActivity.permissionsExtra, permissions);
    }

    public static boolean isAuthorizeLink(String link) {
        // Prefix match, so any link starting with the authorize path counts whatever follows it;
        // null is false.
        return (link != null) && link.toString().startsWith("moves://app/authorize");
    }

    public static boolean isAuthorizeUri(Uri uri) {
        // A null uri is false rather than passed on.
        return (uri != null) ? isAuthorizeLink(uri.toString()) : false;
    }

}
