/*
 * Checks two ways of building a LiveItemModel. JSON from a list is written by toString into the
 * "LiveItemModel" intent extra and read back by fromIntent, keeping the ids, counts and creator. A
 * live_room link given to updateFromWebUrl fills the live id, group, room id and creator from its
 * query parameters.
 */
package media.itsme.common.model;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LiveItemModelTest {

    @Test
    public void liveFromListComesBackFromTheRoomIntent() throws Exception {
        JSONObject json = new JSONObject("{\"id\":\"L42\",\"name\":\"Hello\",\"city\":\"Seoul\",\"online_users\":7,"
                + "\"group\":3,\"room_id\":9,\"creator\":{\"uid\":1001,\"nick\":\"Ann\",\"portrait\":\"p.png\"}}");
        // city and portrait are not checked one by one; the closing toString comparison covers
        // whatever toString writes.
        LiveItemModel live = LiveItemModel.fromJson(json);

        // As MainActivityController starts the room and RoomActivity reads it back.
        Intent intent = new Intent().putExtra("LiveItemModel", live.toString());
        LiveItemModel back = LiveItemModel.fromIntent(intent);

        assertEquals("L42", back.id);
        assertEquals("Hello", back.name);
        assertEquals(7, back.online_users);
        assertEquals(3, back.group);
        assertEquals(9, back.room_id);
        assertEquals(1001, back.liveCreator.id);
        assertEquals("Ann", back.liveCreator.nick);
        // Equal strings show that fromIntent restores everything toString writes.
        assertEquals(live.toString(), back.toString());
    }

    @Test
    public void webLinkNamesTheLiveAndItsCreator() {
        LiveItemModel live = new LiveItemModel();
        // The query keys map as follows: liveid to id, uid and nick to liveCreator, group to
        // group, and roomid to room_id.
        live.updateFromWebUrl("liveapp://live_room?liveid=L7&uid=55&nick=Bo&group=2&roomid=4");

        assertEquals("L7", live.id);
        assertEquals(2, live.group);
        assertEquals(4, live.room_id);
        assertEquals(55, live.liveCreator.id);
        assertEquals("Bo", live.liveCreator.nick);
    }
}
