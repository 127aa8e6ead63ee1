/*
 * Tests of the storage rules in DbAdapter, using two adapters for "appA" and "appB" over one
 * database. msg builds an unqueued ChatMessage with given fields and bodies drains a cursor
 * through loadMessage and then closes it. The tests cover queued messages coming back oldest
 * first, saving a loaded message again updating its row, attributes surviving a round trip,
 * support and peer histories kept apart per app, flushes limited to one user, and data surviving
 * an upgrade forced by lowering the stored schema version.
 */
package com.cysato.android;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The stored-message rules that the chat's history, uploads and flushes rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // the SDK runs in any host app
public class DbAdapterTest {
    /**
     * Both adapters are opened before each test and closed after it.
     */
    private DbAdapter a, b;

    @Before
    public void open() {
        a = new DbAdapter(RuntimeEnvironment.getApplication(), "appA");
        a.open();
        b = new DbAdapter(RuntimeEnvironment.getApplication(), "appB");
        b.open();
    }

    @After
    public void close() {
        a.close();
        b.close();
    }

    private static ChatMessage msg(String app, String type, String sender, String to, String rid, String user, String body, long created) {
        ChatMessage m = new ChatMessage(app, "c/s");
        m.type = type;
        m.sender = sender;
        m.to = to;
        m.remoteId = rid;
        m.user = user;
        m.body = body;
        m.created = created;
        // Messages start unqueued; queue tests set QUEUED on the ones they need.
        m.queued = ChatMessage.NOT_QUEUED;
        return m;
    }

    private static List<String> bodies(Cursor c) {
        List<String> ret = new ArrayList<String>();
        while (c.moveToNext()) ret.add(DbAdapter.loadMessage(c).body);
        c.close();
        return ret;
    }

    @Test
    public void queuedMessagesComeBackOldestFirstUntilSavedAsSent() {
        ChatMessage later = msg("appA", "queue", "dev", null, "q2", "u1", "later", 2000);
        later.queued = ChatMessage.QUEUED;
        ChatMessage first = msg("appA", "queue", "dev", null, "q1", "u1", "first", 1000);
        first.queued = ChatMessage.QUEUED;
        a.saveMessage(later);
        // Saved out of order: "later" (2000) first, then "first" (1000), yet fetchQueuedMessages
        // returns them by created time; the unqueued "sent" message is left out.
        long id = a.saveMessage(first);
        a.saveMessage(msg("appA", "msg", "dev", null, "_", "u1", "sent", 500));
        assertEquals(Arrays.asList("first", "later"), bodies(a.fetchQueuedMessages()));

        first.queued = ChatMessage.NOT_QUEUED;
        // Saving the same message again returns its id, so the row is updated rather than
        // duplicated, and the count stays 3.
        assertEquals(id, a.saveMessage(first));
        assertEquals(3, a.getNumberOfMessages());
        assertEquals(Arrays.asList("later"), bodies(a.fetchQueuedMessages()));
    }

    @Test
    public void messageLoadsBackWithItsAttributesByIdAndRemoteId() throws Exception {
        ChatMessage m = msg("appA", "msg", "appA", null, "r1", "u1", "pic", 1000);
        m.setAttribute("thumb", "https://x/t.png");
        m.setAttribute("thumbsize", 5L);
        long id = a.saveMessage(m);
        m.setAttribute("thumbavailable", "1");
        // The second save updates the row with the attribute added after the first save.
        a.saveMessage(m);

        ChatMessage byRid = a.loadMessageUsingRemoteID("r1");
        assertEquals("pic", byRid.body);
        // msg never sets a subtype, and the stored message loads back with "text".
        assertEquals("text", byRid.subtype);
        // The numeric attribute reads back as the long 5.
        assertEquals(5L, byRid.attributes.getLong("thumbsize"));
        assertEquals("1", byRid.attributes.getString("thumbavailable"));
        JSONObject attributes = a.loadMessage(id).attributes;
        assertEquals("https://x/t.png", attributes.getString("thumb"));
    }

    @Test
    public void supportAndPeerHistoriesAreKeptApartPerApp() {
        a.saveMessage(msg("appA", "msg", "dev", null, "_", "u1", "mine", 1000));
        a.saveMessage(msg("appA", "msg", "appA", null, "r1", "u1", "operator", 2000));
        a.saveMessage(msg("appA", "msg", "dev", "peer1", "_", "u1", "to peer", 3000));
        a.saveMessage(msg("appA", "msg", "peer1", null, "r2", "u1", "from peer", 4000));
        // A message from "peer2" belongs to neither the support history nor peer1's.
        a.saveMessage(msg("appA", "msg", "peer2", null, "r3", "u1", "other peer", 5000));
        // Type "queue" keeps this row out of the support history even though the app is the
        // sender.
        a.saveMessage(msg("appA", "queue", "appA", null, "_", "u1", "upload", 6000));
        b.saveMessage(msg("appB", "msg", "appB", null, "r4", "u1", "operator B", 7000));

        // The support history holds the device's and the operator's messages without a "to",
        // ordered by created time.
        assertEquals(Arrays.asList("mine", "operator"), bodies(a.fetchSupportMessages(null)));
        // peer1's history holds both directions: sent to peer1 and received from it.
        assertEquals(Arrays.asList("to peer", "from peer"), bodies(a.fetchPeerMessages("peer1", null)));
        assertEquals(Arrays.asList("operator B"), bodies(b.fetchSupportMessages(null)));
    }

    @Test
    public void flushesRemoveOnlyThatUsersSupportOrPeerMessages() {
        a.saveMessage(msg("appA", "msg", "dev", null, "_", "u1", "mine", 1000));
        a.saveMessage(msg("appA", "queue", "appA", null, "_", "u1", "upload", 2000));
        a.saveMessage(msg("appA", "msg", "appA", null, "r1", "u2", "other user", 3000));
        a.saveMessage(msg("appA", "msg", "peer1", null, "r2", "u1", "from peer", 4000));
        a.saveMessage(msg("appA", "msg", "dev", "peer1", "_", "u1", "to peer", 5000));
        b.saveMessage(msg("appB", "msg", "appB", null, "r3", "u1", "operator B", 6000));

        // The support flush removes u1's "mine" and queued "upload" rows, two in all, and leaves
        // u2's.
        assertEquals(2, a.flushSupportMessages("u1"));
        assertEquals(Arrays.asList("other user"), bodies(a.fetchSupportMessages(null)));
        // Peer messages survive a support flush.
        assertEquals(Arrays.asList("from peer", "to peer"), bodies(a.fetchPeerMessages("peer1", null)));

        assertEquals(2, a.flushPeerMessages("u1", "peer1"));
        assertEquals(Arrays.asList(), bodies(a.fetchPeerMessages("peer1", null)));
        // Neither flush touches the other app's messages.
        assertEquals(Arrays.asList("operator B"), bodies(b.fetchSupportMessages(null)));
    }

    @Test
    public void editedMessageAndPropertiesSurviveAnUpgrade() {
        a.saveProperty("com.cysato.android.KEY_DEVICEID", "dev1");
        ChatMessage m = msg("appA", "msg", "dev1", null, "_", "u1", "edited", 1000);
        m.updated = 2000L;
        long id = a.saveMessage(m);
        assertEquals(Long.valueOf(2000), a.loadMessage(id).updated);
        a.close();
        b.close();
        // Both adapters are closed first so the file can be opened directly to alter its version.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(
                RuntimeEnvironment.getApplication().getDatabasePath("cysato").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // Lowering the stored version to 6 makes the reopen go through the upgrade path.
        db.setVersion(6);
        db.close();
        open();

        assertEquals("dev1", a.getProperty("com.cysato.android.KEY_DEVICEID"));
        // The edited message is still in the support history after the upgrade.
        assertEquals(Arrays.asList("edited"), bodies(a.fetchSupportMessages(null)));
    }
}
