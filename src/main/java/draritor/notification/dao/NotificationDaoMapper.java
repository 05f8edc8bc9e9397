package draritor.notification.dao;

import draritor.notification.model.Outbox;
import draritor.notification.model.TransactionTypeMedia;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.session.RowBounds;

/**
 * DAO mapper interface that contains all sql query for notification.
 */
public interface NotificationDaoMapper {
	
	/*
	 * Get list of available media by transaction type. 
	 * @param trxType
	 * @return
	 */
	List<String> getMediaByTransactionType(String trxType);
	
	/*
	 * Get list of media and it template by transaction type.
	 * @param trxType
	 * @return
	 */
	List<TransactionTypeMedia> getMediaTemplateByTransactionType(String trxType);
	
	/*
	 * Get template name by transaction type and media name.  
	 * @param trxType
	 * @param mediaName
	 * @return
	 */
	String getTemplateNameByTransactionTypeAndMediaName(@Param("trxType") String trxType, @Param("mediaName") String mediaName);
	
	/*
	 * Update re-try attempt and schedule of next cycle.
	 * @param params
	 */
	int updateOutboxRetryAndNextSchedule(Map<String, Object> params);

	/*
	 * Get pending message by media name and nextSchedule time. 
	 * @param mediaName
	 * @param now
	 * @param rowBounds Limiting rows of data for retrieval. 
	 */
	List<Outbox> getPendingMessage(@Param("mediaName") String mediaName, @Param("now") Date now, RowBounds rowBounds);

	/*
	 * Get next schedule time of pending message cycle.
	 */
	Date getNextSchedule();

	/*
	 * insert new record on outbox.
	 * @param outbox Outbox row mapper object.
	 */
	int insertOutbox(Outbox outbox);
	
	/*
	 * Delete outbox by message id.
	 * @param params
	 */
	int deleteOutboxByMessageId(Map<String, Object> params); 
	
	/*
	 * Update on failed sending notification.
	 * @param params
	 */
	int updateFailedNotification(Map<String, Object> params); 
	
	/*
	 * Get total number (count) of pending message on outbox.
	 */
	int isPendingMessageExist();
	
}
