/*
 * Tests two property stores under Robolectric: game properties of four value types, read back
 * first in plain mode and then in encrypt mode, and app properties, with change listeners and the
 * paid-user check. The first test depends on call order. Values written before
 * setEncryptMode(true) must still read back after encrypt mode is turned off again, so the
 * encrypted writes of "lee" and 9 must leave the plain entries alone. The second test adds its
 * listener before any set and removes it before the last set, so only the changes made in between
 * are recorded.
 */
package kr.co.sysavan.patcher

import android.content.Context
import host.Start
import kr.co.sysavan.SSGameProperty
import kr.co.sysavan.sspatcher.SSAppProperty
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PropertyTest {
    @Test
    fun gamePropertiesKeepEachTypePlainOrEncrypted() {
        Start.launch()
        SSGameProperty.setString("name", "kim")
        SSGameProperty.setBool("sound", true)
        SSGameProperty.setInt("level", 3)
        SSGameProperty.setDouble("speed", 1.5)
        assertEquals("kim", SSGameProperty.getString("name", ""))
        assertTrue(SSGameProperty.getBool("sound", false))
        assertEquals(3, SSGameProperty.getInt("level", 0))
        assertEquals(1.5, SSGameProperty.getDouble("speed", 0.0), 0.0)
        // A key that was never set returns the caller's default, here 7.
        assertEquals(7, SSGameProperty.getInt("missing", 7))

        // Mode and seed are both set before any encrypted write below. The seed is 24 characters
        // long, and the asserts only check that values still read back with it.
        SSGameProperty.setEncryptMode(true)
        SSGameProperty.setEncryptSeed("0123456789abcdefTOO_LONG")
        SSGameProperty.setString("name", "lee")
        SSGameProperty.setInt("level", 9)
        SSGameProperty.setDouble("speed", 2.25)
        SSGameProperty.setBool("sound", false)
        assertEquals("lee", SSGameProperty.getString("name", ""))
        assertEquals(9, SSGameProperty.getInt("level", 0))
        assertEquals(2.25, SSGameProperty.getDouble("speed", 0.0), 0.0)
        assertFalse(SSGameProperty.getBool("sound", true))
        assertEquals("none", SSGameProperty.getString("missing", "none"))
        // dump() runs after the encrypted round trip; nothing checks its output.
        SSGameProperty.dump()

        // the encrypted entries stand beside the plain ones, under other keys and values
        SSGameProperty.setEncryptMode(false)
        assertEquals("kim", SSGameProperty.getString("name", ""))
        assertEquals(3, SSGameProperty.getInt("level", 0))
    }

    @Test
    fun appPropertiesNotifyTheirListenersAndTellThePaidState() {
        // The application from the launched host serves as the Context for every app-property call
        // in this test.
        val app = Start.launch().application
        val seen = mutableListOf<String>()
        // Each change is recorded as "key:old>new", so "paid_user:>paid" means the old value was
        // empty.
        val listener = object : SSAppProperty.SSAppPropertyOnChangeListener {
            override fun onChangedSSAppPropertyValue(context: Context, key: String, newValue: String, oldValue: String) {
                seen += "$key:$oldValue>$newValue"
            }
        }
        SSAppProperty.addSSAppPropertyOnChangeListener(listener)
        // With nothing stored yet, the user is not paid.
        assertFalse(SSAppProperty.isPaidUser(app))
        // These two sets differ only in the case of the key and give one listener entry between
        // them, reported under the lowercase key. The read under "PAID_USER" below shows keys
        // match whatever their case.
        SSAppProperty.setAppProperty(app, "Paid_User", "paid")
        SSAppProperty.setAppProperty(app, "paid_user", "paid")
        assertTrue(SSAppProperty.isPaidUser(app))
        assertEquals("paid", SSAppProperty.getAppProperty(app, "PAID_USER", ""))
        // Clearing sends the listener an empty new value ("paid_user:paid>"), and later reads fall
        // back to the default "x".
        SSAppProperty.clearAppProperty(app)
        assertEquals("x", SSAppProperty.getAppProperty(app, "paid_user", "x"))
        SSAppProperty.removeSSAppPropertyOnChangeListener(listener)
        // The listener is already removed, so this set of "free" adds nothing, and seen holds
        // exactly two entries.
        SSAppProperty.setAppProperty(app, "paid_user", "free")
        assertEquals(listOf("paid_user:>paid", "paid_user:paid>"), seen)
    }
}
