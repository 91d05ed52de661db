/*
 * Several androidx activity result contracts live in one subclass, and every method switches on
 * the same id. A launcher asks getSynchronousResult first. For the permission ids it can answer
 * from the current grant state without launching anything. Otherwise createIntent builds the
 * outgoing Intent, and when the launched activity returns, parseResult turns the result code and
 * Intent into a Uri, a permission map, a Boolean or an ActivityResult. Input and output are typed
 * Object, so each id depends on the caller passing the matching input type, and a wrong type fails
 * with ClassCastException.
 */
package pl.dalvorix.reactmap.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

/**
 * Six activity result contracts share one class, and classId picks the behaviour of every
 * method: 0 creates a document, 1 gets openable content, 2 requests several permissions, 3
 * requests one permission, 4 passes an Intent through, and any other id wraps an
 * IntentSenderRequest.
 */
public final class CreateDynamicDocument extends ActivityResultContract<Object, Object> {
    // Selects which of the merged activity result contracts this instance implements.
    public final int classId;

    /**
     * The id is not checked, so any value outside 0 to 4 takes the IntentSenderRequest branch in
     * every method.
     */
    public CreateDynamicDocument(int classId) {
        this.classId = classId;
    }

    @Override
    public final Intent createIntent(Context activity, Object obj) {
        switch (this.classId) {
            case 0: {
                // The pair's first element becomes the MIME type and its second the suggested file
                // title.
                Pair pair = (Pair) obj;
                // The getClass() call is a null check: a null input throws NullPointerException
                // before any Intent is built.
                pair.getClass();
                return new Intent("android.intent.action.CREATE_DOCUMENT").setType((String) pair.getFirst()).putExtra("android.intent.extra.TITLE", (String) pair.getSecond());
            }
            case 1: {
                obj.getClass();
                // The input is one MIME type string, and the OPENABLE category limits results to
                // content that can be opened as a stream.
                Intent type = new Intent("android.intent.action.GET_CONTENT").addCategory("android.intent.category.OPENABLE").setType((String) obj);
                return type;
            }
            case 2: {
                String[] strArr = (String[]) obj;
                strArr.getClass();
                Intent putExtra = new Intent("androidx.activity.result.contract.action.REQUEST_PERMISSIONS").putExtra("androidx.activity.result.contract.extra.PERMISSIONS", strArr);
                return putExtra;
            }
            case 3: {
                String permission = (String) obj;
                permission.getClass();
                // A single permission is wrapped in a one-element array, so ids 2 and 3 go through
                // the same permission request action.
                Intent putExtra2 = new Intent("androidx.activity.result.contract.action.REQUEST_PERMISSIONS").putExtra("androidx.activity.result.contract.extra.PERMISSIONS", new String[]{permission});
                return putExtra2;
            }
            case 4: {
                obj.getClass();
                // The caller's Intent is returned as it is, so any extras set on it are launched
                // unchanged.
                return (Intent) obj;
            }
            default: {
                IntentSenderRequest intentSenderRequest = (IntentSenderRequest) obj;
                Intent intent = new Intent("androidx.activity.result.contract.action.INTENT_SENDER_REQUEST");
                Intent intent2 = intentSenderRequest.getFillInIntent();
                Bundle bundleExtra;
                // If the fill-in Intent holds an activity-options bundle, the bundle is moved onto
                // the outer Intent and removed from the fill-in Intent, so it is carried once at
                // the outer level.
                if (intent2 != null && (bundleExtra = intent2.getBundleExtra("androidx.activity.result.contract.extra.ACTIVITY_OPTIONS_BUNDLE")) != null) {
                    intent.putExtra("androidx.activity.result.contract.extra.ACTIVITY_OPTIONS_BUNDLE", bundleExtra);
                    intent2.removeExtra("androidx.activity.result.contract.extra.ACTIVITY_OPTIONS_BUNDLE");
                    // When the fragment flag is set, the request is rebuilt with a null fill-in
                    // Intent, keeping the sender, flags mask and flags values.
                    if (intent2.getBooleanExtra("androidx.fragment.extra.ACTIVITY_OPTIONS_BUNDLE", false)) {
                        IntentSender intentSender = intentSenderRequest.getIntentSender();
                        intentSenderRequest = new IntentSenderRequest(intentSender, null, intentSenderRequest.getFlagsMask(), intentSenderRequest.getFlagsValues());
                    }
                }
                intent.putExtra("androidx.activity.result.contract.extra.INTENT_SENDER_REQUEST", intentSenderRequest);
                // Level 2 is Log.VERBOSE, so the built Intent is logged only when FragmentManager
                // verbose logging is on.
                if (FragmentManager.isLoggingEnabled(2)) {
                    Log.v("FragmentManager", "CreateIntent created the following intent: " + intent);
                }
                return intent;
            }
        }
    }

    /**
     * Null means no immediate answer, so the request is launched; a SynchronousResult answers without
     * launching.
     */
    @Override
    public SynchronousResult<Object> getSynchronousResult(Context activity, Object obj) {
        // A null result means the request must be launched. The permission cases return it
        // unchanged when they cannot answer.
        SynchronousResult<Object> result = null;
        switch (this.classId) {
            case 0:
                // The document and content ids only check for null and always launch.
                obj.getClass();
                return null;
            case 1:
                obj.getClass();
                return null;
            case 2: {
                String[] strArr = (String[]) obj;
                strArr.getClass();
                // An empty permission array is answered at once with an empty map, and no dialog
                // is shown.
                if (strArr.length == 0) {
                    return new SynchronousResult<>(MapsKt.emptyMap());
                }
                for (String str : strArr) {
                    // Checks against 0, PERMISSION_GRANTED. One missing permission is enough to
                    // launch the request for the whole array.
                    if (ContextCompat.checkSelfPermission(activity, str) != 0) {
                        return result;
                    }
                }
                // Kotlin sizes the map for the expected entries; for example, 3 permissions give 3
                // / 0.75 + 1 = 5, which is raised to 16.
                int capacity = MapsKt.mapCapacity(strArr.length);
                if (capacity < 16) {
                    capacity = 16;
                }
                // The LinkedHashMap keeps the permissions in request order, each mapped to TRUE
                // because all are already granted.
                LinkedHashMap linkedHashMap = new LinkedHashMap(capacity);
                for (String str2 : strArr) {
                    linkedHashMap.put(str2, Boolean.TRUE);
                }
                return new SynchronousResult<>(linkedHashMap);
            }
            case 3: {
                obj.getClass();
                // A granted permission returns TRUE without launching. Otherwise result stays null
                // and the dialog opens.
                if (ContextCompat.checkSelfPermission(activity, (String) obj) == 0) {
                    result = new SynchronousResult<>(Boolean.TRUE);
                }
                return result;
            }
            default:
                // Id 4 and the sender ids use the base implementation, which returns null, so they
                // always launch.
                return super.getSynchronousResult(activity, obj);
        }
    }

    @Override
    public final Object parseResult(int resultCode, Intent intent) {
        boolean z;
        switch (this.classId) {
            case 0:
                // A URI is returned only for RESULT_OK with an intent; a cancel or a missing
                // intent gives null.
                return (resultCode != Activity.RESULT_OK || intent == null) ? null : intent.getData();
            case 1:
                return (resultCode != Activity.RESULT_OK || intent == null) ? null : intent.getData();
            case 2:
                if (resultCode == Activity.RESULT_OK && intent != null) {
                    // Permission names and grant codes come back as parallel arrays matched by
                    // position.
                    String[] stringArrayExtra = intent.getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS");
                    int[] intArrayExtra = intent.getIntArrayExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS");
                    if (intArrayExtra != null && stringArrayExtra != null) {
                        ArrayList arrayList = new ArrayList(intArrayExtra.length);
                        for (int i3 : intArrayExtra) {
                            // Grant code 0 maps to true and any other code to false.
                            arrayList.add(Boolean.valueOf(i3 == 0));
                        }
                        // Null names are dropped before the names are paired with the grant
                        // results.
                        List permissions = ArraysKt.filterNotNull(stringArrayExtra);
                        Iterator it = permissions.iterator();
                        Iterator it2 = arrayList.iterator();
                        ArrayList arrayList2 = new ArrayList(Math.min(CollectionsKt.collectionSizeOrDefault(permissions, 10), CollectionsKt.collectionSizeOrDefault(arrayList, 10)));
                        // Pairing stops at the shorter list; for example, 3 names and 2 results
                        // give a map of 2 entries.
                        while (it.hasNext() && it2.hasNext()) {
                            Object next = it.next();
                            Object next2 = it2.next();
                            arrayList2.add(new Pair(next, next2));
                        }
                        // If a name appears twice, toMap keeps the value from its last pair.
                        return MapsKt.toMap(arrayList2);
                    }
                }
                // Cancellation, a missing Intent or a missing array all give an empty map, not
                // null.
                return MapsKt.emptyMap();
            case 3: {
                int[] intArrayExtra2;
                // The result is true if any grant code is 0; for example, [-1, 0] gives true,
                // while an empty array or a cancel gives false.
                if (resultCode != Activity.RESULT_OK || intent == null || (intArrayExtra2 = intent.getIntArrayExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS")) == null) {
                    z = false;
                } else {
                    int length = intArrayExtra2.length;
                    int i4 = 0;
                    while (true) {
                        if (i4 >= length) {
                            z = false;
                            break;
                        } else if (intArrayExtra2[i4] == 0) {
                            z = true;
                            break;
                        } else {
                            i4++;
                        }
                    }
                }
                return Boolean.valueOf(z);
            }
            case 4:
                // Id 4 and the sender ids both wrap the raw result code and Intent without
                // inspecting them.
                return new ActivityResult(resultCode, intent);
            default:
                return new ActivityResult(resultCode, intent);
        }
    }
}
