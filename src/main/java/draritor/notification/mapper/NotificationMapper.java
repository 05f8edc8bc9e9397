/*
 * Maps recipient objects to address strings, or throws RecipientMappingErrorException.
 */
package draritor.notification.mapper;

import java.util.Set;

public interface NotificationMapper {
	
	Set<String> mapRecipients(Set<Object> recipients) throws RecipientMappingErrorException;

}
