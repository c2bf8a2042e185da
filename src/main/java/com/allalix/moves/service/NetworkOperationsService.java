/*
 * Runs queued operations from the operation table in creation order whenever a network is
 * connected or connecting, and reports each outcome to the ResultReceiver carried by the intent.
 * Rows that succeed or fail permanently are deleted in one batch at the end, while rows that hit a
 * plain IOException stay queued. Result codes are 1 for success, 2 for removed after failure and 3
 * for kept to retry. countPendingOperations gives callers the current queue size.
 */
package com.allalix.moves.service;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.allalix.moves.DeepLinks;
import com.allalix.moves.error.ApiIOException;
import com.allalix.moves.error.ApiRuntimeException;
import com.allalix.moves.log.Logger;
import com.allalix.moves.provider.BatchOperation;
import com.allalix.moves.provider.OperationBuilders;
import com.allalix.moves.provider.OperationTable;
import com.allalix.moves.util.ActivityJson;
import com.allalix.moves.util.BaseOperation;
import com.allalix.moves.util.DatabaseFiles;
import com.allalix.moves.util.DeviceInfo;

import java.io.IOException;

import org.json.JSONObject;

public class NetworkOperationsService extends IntentService {

    private static final String logTag = Logger.tagFor(NetworkOperationsService.class);
    private static final boolean debug = DeepLinks.debugMode;

    private ContentResolver contentResolver;
    private ConnectivityManager connectivityManager;
    /**
     * Replaced for each intent; it may be null, in which case sendResult does nothing.
     */
    private ResultReceiver resultReceiver;

    public NetworkOperationsService() {
        super(logTag);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        contentResolver = getContentResolver();
        connectivityManager = DeviceInfo.getConnectivityManager(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Without a network nothing is read, so the whole queue waits for a later intent.
        if (!isNetworkAvailable()) {
            return;
        }

        resultReceiver = BaseOperation.getResultReceiver(intent);

        final Cursor cursor = contentResolver.query(OperationTable.contentUri, null,
                /* selection = */ null, null, "op_created ASC");
        final int idIndex = cursor.getColumnIndex("_id");
        final int dataIndex = cursor.getColumnIndex("op_data");

        BatchOperation batch = new BatchOperation(contentResolver);
        Context context = getApplicationContext();
        try {
            while (cursor.moveToNext()) {
                final String opStr = cursor.getString(dataIndex);
                final long opId = cursor.getLong(idIndex);
                // If parsing throws, this stays null and the result bundle carries no operation
                // key.
                BaseOperation operation = null;
                try {
                    operation = BaseOperation.parse(opStr);
                    if (debug) {
                        Logger.logDebug(logTag, "executing pending operation: "
                                + ActivityJson.prettyPrintObject(opStr));
                    }

                    JSONObject result = operation.execute(context);
                    sendResult(1, operation, result);
                    // Deletions are only collected here and applied together in the finally block.
                    batch.add(OperationBuilders.deleteOperation(opId));
                } catch (ApiIOException ex) {
                    sendResult(2, operation, null);
                    Logger.logDebug(logTag, "server error while executing "
                            + "pending operation, removing", ex);
                    batch.add(OperationBuilders.deleteOperation(opId));
                } catch (ApiRuntimeException ex) {
                    sendResult(2, operation, null);
                    Logger.logDebug(logTag, "server error while executing "
                            + "pending operation, removin", ex);
                    batch.add(OperationBuilders.deleteOperation(opId));
                } catch (IOException ex) {
                    // kept for a later attempt
                    sendResult(3, operation, null);
                    Logger.logDebug(logTag, "I/O error while executing pending operation, "
                            + "trying later", ex);
                } catch (Exception ex) {
                    sendResult(2, operation, null);
                    Logger.logDebug(logTag, "unexpected error while executing "
                            + "pending operation, removing", ex);
                    batch.add(OperationBuilders.deleteOperation(opId));
                }
            }
        } finally {
            DatabaseFiles.closeQuietly(cursor);
            // Runs even if the loop throws, so the deletions gathered so far are still applied.
            batch.execute();
        }
    }

    /**
     * Counts every queued row, regardless of network state.
     */
    public static int countPendingOperations(Context context) {
        final Cursor cursor = context.getContentResolver().query(OperationTable.contentUri, null,
                /* selection = */ null, null, "op_created ASC");

        try {
            return cursor.getCount();
        } finally {
            DatabaseFiles.closeQuietly(cursor);
        }
    }

    private boolean isNetworkAvailable() {
        NetworkInfo network = connectivityManager.getActiveNetworkInfo();
        return network != null && network.isConnectedOrConnecting();
    }

    /**
     * Each key is added only when its value is present, so a receiver must allow either key to be
     * missing.
     */
    private void sendResult(int code, BaseOperation operation, JSONObject result) {
        if (resultReceiver == null) return;

        Bundle bundle = new Bundle(2);
        if (operation != null) {
            bundle.putString("operation", operation.toString());
        }
        if (result != null) {
            bundle.putString("result", result.toString());
        }
        resultReceiver.send(code, bundle);
    }

}
