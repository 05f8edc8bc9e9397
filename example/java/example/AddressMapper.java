package example;

import draritor.notification.mapper.NotificationMapper;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The application's part: in the example, recipients are address strings.
 */
public class AddressMapper implements NotificationMapper {

	@Override
	public Set<String> mapRecipients(Set<Object> recipients) {
		// A LinkedHashSet keeps the recipients' order and drops duplicates once converted; a null
		// recipient becomes "null".
		Set<String> addresses = new LinkedHashSet<String>();
		for (Object recipient : recipients) {
			addresses.add(String.valueOf(recipient));
		}
		return addresses;
	}
}
