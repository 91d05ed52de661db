/*
 * Checks the lookup tables and the activity-result contract that other code relies on.
 * StartServices maps ids to start URLs, QuickMenuRegistry indexes its entries, their URL hosts and
 * their default visibility, and CreateDynamicDocument picks its intent and result parsing by the
 * number it is built with.
 */
package pl.dalvorix.reactmap

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.result.ActivityResult
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import pl.dalvorix.reactmap.quickmenu.QuickMenuAction
import pl.dalvorix.reactmap.quickmenu.QuickMenuRegistry
import pl.dalvorix.reactmap.util.CreateDynamicDocument

/** Job 13: the public helpers the jobs rest on. */
class HelpersTest : AppTest() {
    @Test
    fun startServicesFallBackToTheMap() {
        // Both a null id and an unknown one such as "location" fall back to the map entry.
        assertEquals("map", StartServices.byId(null).id)
        assertEquals("map", StartServices.byId("location").id)
        assertEquals("https://maps-beta.mapsite.example", StartServices.byId("diadem").url)
        assertEquals("https://panel.mapsite.example", StartServices.byId("panel").url)
        // The full order of entries is checked, so adding or moving one means changing this list.
        assertEquals(listOf("map", "diadem", "stats", "docs", "rank", "status", "raid1", "raid2", "raid3", "vivillon", "panel"),
            StartServices.entries.map { it.id })
    }

    @Test
    fun registryIndexesEntriesHostsAndDefaults() {
        // byId keeps the entries' order, and since its keys match the ids list, no two entries
        // share an id.
        assertEquals(QuickMenuRegistry.entries.map { it.id }, QuickMenuRegistry.byId.keys.toList())
        // urlHosts holds just the hosts of Url actions; other entries add none.
        assertEquals(QuickMenuRegistry.entries.mapNotNull { (it.action as? QuickMenuAction.Url)?.let { u -> Uri.parse(u.url).host } }.toSet(),
            QuickMenuRegistry.urlHosts)
        assertTrue("discord.com" !in QuickMenuRegistry.urlHosts)
        val defaults = QuickMenuRegistry.defaultVisible + QuickMenuRegistry.defaultHidden
        // Comparing the sorted lists means every id is either visible or hidden by default, and
        // none is listed twice.
        assertEquals(QuickMenuRegistry.byId.keys.sorted(), defaults.sorted())
        // Every default pushed to users is also visible by default.
        assertTrue(QuickMenuRegistry.defaultVisible.containsAll(QuickMenuRegistry.pushedDefaults))
    }

    @Test
    fun createDynamicDocumentActsByItsId() {
        val app = App.app
        // Id 0 creates a document from a (MIME type, title) pair, with the title in EXTRA_TITLE.
        val create = CreateDynamicDocument(0).createIntent(app, kotlin.Pair("text/plain", "log.txt"))
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.action)
        assertEquals("log.txt", create.getStringExtra(Intent.EXTRA_TITLE))
        assertEquals(Intent.ACTION_GET_CONTENT, CreateDynamicDocument(1).createIntent(app, "image/*").action)
        val uri = Uri.parse("content://doc/1")
        // A RESULT_OK result returns the data URI; a cancelled one gives null.
        assertEquals(uri, CreateDynamicDocument(0).parseResult(Activity.RESULT_OK, Intent().setData(uri)))
        assertNull(CreateDynamicDocument(1).parseResult(Activity.RESULT_CANCELED, Intent().setData(uri)))

        val location = Manifest.permission.ACCESS_FINE_LOCATION
        // Id 3 asks for a single permission.
        val single = CreateDynamicDocument(3)
        assertArrayEquals(arrayOf(location), single.createIntent(app, location).getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS"))
        // Not yet granted, so there is no synchronous answer and the request has to be launched.
        assertNull(single.getSynchronousResult(app, location))
        // Grant codes -1 and 0 are PERMISSION_DENIED and PERMISSION_GRANTED; one granted entry is
        // enough for true, and a result with no grant array gives false.
        val grants = Intent().putExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS", intArrayOf(-1, 0))
        assertEquals(true, single.parseResult(Activity.RESULT_OK, grants))
        assertEquals(false, single.parseResult(Activity.RESULT_OK, Intent()))
        shadowOf(app).grantPermissions(location)
        assertEquals(true, single.getSynchronousResult(app, location)!!.value)

        // Id 2 asks for several permissions and answers with a map of name to granted.
        val several = CreateDynamicDocument(2)
        // An empty request is answered at once with an empty map.
        assertEquals(emptyMap<String, Boolean>(), several.getSynchronousResult(app, arrayOf<String>())!!.value)
        // Duplicates collapse to one key; when every permission is held the answer comes
        // synchronously.
        assertEquals(mapOf(location to true), several.getSynchronousResult(app, arrayOf(location, location))!!.value)
        // A single permission not held, here CAMERA, means no synchronous answer.
        assertNull(several.getSynchronousResult(app, arrayOf(location, Manifest.permission.CAMERA)))
        val result = Intent().putExtra("androidx.activity.result.contract.extra.PERMISSIONS", arrayOf("a", "b", "c"))
            .putExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS", intArrayOf(0, -1))
        // Names and grant codes are paired up to the shorter array, so "c", with no code, is left
        // out.
        assertEquals(mapOf("a" to true, "b" to false), several.parseResult(Activity.RESULT_OK, result))
        // A cancelled result gives an empty map whatever the intent holds.
        assertEquals(emptyMap<String, Boolean>(), several.parseResult(Activity.RESULT_CANCELED, result))

        val passed = Intent("x")
        // Id 4 passes the given intent through unchanged, and id 5 wraps the result code and data
        // in an ActivityResult.
        assertEquals(passed, CreateDynamicDocument(4).createIntent(app, passed))
        val raw = CreateDynamicDocument(5).parseResult(Activity.RESULT_OK, passed) as ActivityResult
        assertEquals(Activity.RESULT_OK to passed, raw.resultCode to raw.data)
    }
}
