package com.valdador.client.util.extension;

import com.valdador.pwfl.util.TestBeans;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.process.Comment;
import com.valdador.pwfl.workflow.process.CommentService;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.enhydra.shark.Shark;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

/**
 * For 004's automatic tasks: the process "p1" whose context the process service keeps, the activity contexts and
 * the comments the tasks store, and the engine configured with the settings of an SAP system (the JCo stand-in has
 * no SAP behind it, so every SAP function answers empty). Extra beans are passed as name, bean, ...
 */
public final class TaskFixture implements AutoCloseable {

	public final Map<String, Object> context = new HashMap<>();
	public final Map<String, Object> activityContext = new HashMap<>();
	public final List<String> comments = new ArrayList<>();
	private final TestBeans beans;

	public TaskFixture(Object... moreBeans) {
		Properties sap = new Properties();
		for (String[] setting : new String[][] { { "DEST_NAME", "EFQ" }, { "HOST_NAME", "sap.example.com" }, { "SYS_NR", "00" },
				{ "CLIENT", "100" }, { "USER", "PWF" }, { "PASSWORD", "secret" }, { "LANGUAGE", "EN" } }) {
			sap.setProperty(setting[0], setting[1]);
		}
		Shark.configure(sap);
		List<Object> all = new ArrayList<>(List.of(
				"processService", stub(ProcessService.class, (m, a) -> {
					if (m.equals("getProcessContext")) {
						return new HashMap<>(context);
					}
					if (m.equals("setProcessContext")) {
						context.clear();
						context.putAll((Map<String, Object>) a[1]);
					}
					return null;
				}),
				"activityService", stub(ActivityService.class, (m, a) -> {
					if (m.equals("getActivityContext")) {
						return new HashMap<>(activityContext);
					}
					if (m.equals("setActivityContext")) {
						activityContext.clear();
						activityContext.putAll((Map<String, Object>) a[2]);
					}
					return null;
				}),
				"commentService", stub(CommentService.class, (m, a) -> {
					if (m.equals("createComment")) {
						Comment c = (Comment) a[0];
						comments.add(c.getUserId() + "@" + c.getProcessId() + "/" + c.getActivityId() + ": " + c.getComment());
						return 1L;
					}
					return null;
				})));
		all.addAll(List.of(moreBeans));
		beans = TestBeans.install(all.toArray());
	}

	public interface Answer {
		Object answer(String method, Object[] args);
	}

	@SuppressWarnings("unchecked")
	public static <T> T stub(Class<T> type, Answer answer) {
		return (T) Proxy.newProxyInstance(TaskFixture.class.getClassLoader(), new Class<?>[] { type },
				(p, m, a) -> m.getDeclaringClass() == Object.class ? null : answer.answer(m.getName(), a));
	}

	/** A text parameter as the engine's tool agent hands it to a task. */
	public static AppParameter param(String value) {
		return new AppParameter(null, null, null, value, String.class);
	}

	@Override
	public void close() {
		beans.close();
		Shark.configure(new Properties());
	}
}
