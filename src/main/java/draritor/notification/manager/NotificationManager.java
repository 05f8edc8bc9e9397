package draritor.notification.manager;

import draritor.notification.dao.NotificationDaoMapper;
import draritor.notification.manager.api.AbstractManager;
import draritor.notification.model.Outbox;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.ibatis.session.RowBounds;
import org.apache.ibatis.session.SqlSession;

/**
 * Manager of the notification tables: the media and templates of a transaction type, and the
 * outbox. Each call opens its own session, commits what it writes and closes the session.
 */
public class NotificationManager extends AbstractManager {

	/**
	 * The reads below are never committed; closing the session is all they need.
	 */
	public List<String> getMediaByTransactionType(String trxType) {
		try (SqlSession session = getSqlSession()) {
			return session.getMapper(NotificationDaoMapper.class).getMediaByTransactionType(trxType);
		}
	}

	public String getTemplateNameByTransactionTypeAndMediaName(String trxType, String mediaName) {
		try (SqlSession session = getSqlSession()) {
			return session.getMapper(NotificationDaoMapper.class)
					.getTemplateNameByTransactionTypeAndMediaName(trxType, mediaName);
		}
	}

	public void insertOutbox(Outbox outbox) {
		try (SqlSession session = getSqlSession()) {
			session.getMapper(NotificationDaoMapper.class).insertOutbox(outbox);
			// A MyBatis session from openSession does not autocommit, so without this the insert
			// is rolled back on close.
			session.commit();
		}
	}

	public void deleteOutboxByMessageId(UUID messageId) {
		try (SqlSession session = getSqlSession()) {
			session.getMapper(NotificationDaoMapper.class).deleteOutboxByMessageId(messageIdParams(messageId));
			session.commit();
		}
	}

	/**
	 * Marks the message failed: the monitor no longer sends it.
	 */
	public void updateFailedNotification(UUID messageId) {
		try (SqlSession session = getSqlSession()) {
			session.getMapper(NotificationDaoMapper.class).updateFailedNotification(messageIdParams(messageId));
			session.commit();
		}
	}

	/**
	 * Counts one more attempt of the message and sets when it is sent next.
	 */
	public void updateOutboxRetryAndNextSchedule(Date nextSchedule, UUID messageId) {
		// These map keys are the parameter names the mapper's statement reads; keep them in step
		// with NotificationDaoMapper.
		Map<String, Object> params = messageIdParams(messageId);
		params.put("nextSchedule", nextSchedule);
		try (SqlSession session = getSqlSession()) {
			session.getMapper(NotificationDaoMapper.class).updateOutboxRetryAndNextSchedule(params);
			session.commit();
		}
	}

	/**
	 * @return the pending messages of the media that are due now, at most fetchSize of them.
	 */
	public List<Outbox> getPendingMessage(String mediaName, int fetchSize) {
		try (SqlSession session = getSqlSession()) {
			// "Due" is judged against the time of this call; RowBounds starts at the first row and
			// caps the list at fetchSize.
			return session.getMapper(NotificationDaoMapper.class)
					.getPendingMessage(mediaName, new Date(), new RowBounds(0, fetchSize));
		}
	}

	public boolean isPendingMessageExist() {
		try (SqlSession session = getSqlSession()) {
			// Counts the pending rows; any count above zero means true.
			return session.getMapper(NotificationDaoMapper.class).isPendingMessageExist() > 0;
		}
	}

	/**
	 * @return the earliest schedule of the pending messages.
	 */
	public Date getNextSchedule() {
		try (SqlSession session = getSqlSession()) {
			return session.getMapper(NotificationDaoMapper.class).getNextSchedule();
		}
	}

	private static Map<String, Object> messageIdParams(UUID messageId) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("messageId", messageId);
		return params;
	}
}
