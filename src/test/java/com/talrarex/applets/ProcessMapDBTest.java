package com.talrarex.applets;

import static org.junit.Assert.assertEquals;

import com.talrarex.struts.action.GetDrawImageAction;
import com.talrarex.util.drawImage.DrawImageMap;
import com.talrarex.util.EngineDb;
import com.talrarex.util.ProgramDb;
import com.valdador.pwfl.workflow.activity.ActivityService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * The process map applet's data and drawing: GetDrawImage.do serializes the map of a running process, and the
 * applet's map panel (Graph) reads it as GraphProcess does, colouring the task the process is at as current and
 * the tasks after it as next; the applet reads no class but the map's own.
 */
public class ProcessMapDBTest {

	private static final String SCHEMA = "test_processmap";
	private static String processId;
	private static EngineDb db;

	@BeforeClass
	public static void startSample() throws Exception {
		System.setProperty("java.awt.headless", "true");
		db = EngineDb.start(SCHEMA);
		// nobody delegated the sample's activities
		db.install("activityService", ProgramDb.idle(ActivityService.class));
		processId = EngineDb.startSample();
	}

	@AfterClass
	public static void restore() throws Exception {
		if (db != null) {
			db.close();
		}
	}

	@Test
	public void theMapShowsTheCurrentTaskAndTheTasksAfterIt() throws Exception {
		MockHttpServletRequest request = ProgramDb.request("tester");
		request.setParameter("processId", processId);
		MockHttpServletResponse response = new MockHttpServletResponse();
		new GetDrawImageAction().execute(ProgramDb.mapping("welcome"), null, request, response);
		DrawImageMap map;
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(response.getContentAsByteArray()))) {
			in.setObjectInputFilter(GraphProcess.MAP_CLASSES); // read as the applet reads it
			map = (DrawImageMap) in.readObject();
		}
		assertEquals(3, map.getAlActivities().size());
		assertEquals("review", map.getAlHistoryActivities().get(0));
		Graph graph = new Graph(map);
		assertEquals(2, graph.activityTable.get(graph.findPosActiv("review")).state);
		assertEquals(3, graph.activityTable.get(graph.findPosActiv("number")).state);
		assertEquals(3, graph.activityTable.get(graph.findPosActiv("rejected")).state);
		map.getAlHistoryActivities().clear(); // no activity gone through yet: none is current or next
		for (Activity activity : new Graph(map).activityTable) {
			assertEquals(0, activity.state);
		}
		assertEquals(graph.participantHeight * map.getAlParticipant().size(), graph.appletHeight);
		int height = graph.appletHeight;
		graph.zoom(0);
		assertEquals((int) (height / map.getAlParticipant().size() * graph.scalePlus) * map.getAlParticipant().size(), graph.appletHeight);
	}

	@Test(expected = InvalidClassException.class)
	public void theAppletReadsNoOtherClassThanTheMapsOwn() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(new Date());
		}
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
			in.setObjectInputFilter(GraphProcess.MAP_CLASSES);
			in.readObject();
		}
	}
}
