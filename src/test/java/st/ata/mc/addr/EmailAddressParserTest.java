/*
 * Tests that parseAddresses turns an address list into one AList per address with Display-Name and
 * Address entries, throws AddressParseException on a malformed address, and that an empty "<>"
 * address yields nothing without spoiling later calls on the same parser.
 */
package st.ata.mc.addr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import st.ata.mc.error.AddressParseException;
import st.ata.util.AList;

class EmailAddressParserTest {
    @Test
    void parsesListWithDisplayAndQuotedNames() {
        AList[] a = new EmailAddressParser().parseAddresses(
            "Jane Roe <jane@Example.org>, \"Doe, John\" <john@example.com>; bob@host.net (Bob)");
        assertEquals(3, a.length);
        assertEquals("Jane Roe", a[0].getString("Display-Name"));
        assertEquals("jane@Example.org", a[0].getString("Address"));
        assertEquals("Doe, John", a[1].getString("Display-Name"));
        assertEquals("john@example.com", a[1].getString("Address"));
        assertEquals("", a[2].getString("Display-Name"));
        assertEquals("bob@host.net", a[2].getString("Address"));
    }

    @Test
    void malformedAddressRaisesAddressParseException() {
        // "joe@" has no domain, so the whole call fails.
        assertThrows(AddressParseException.class,
                     () -> new EmailAddressParser().parseAddresses("joe@, x"));
    }

    @Test
    void strangeAddressFailsOnlyItsOwnCall() {
        // one parser for every sender, as HeaderStream has: "<>" must not fail later inputs
        EmailAddressParser p = new EmailAddressParser();
        // "<>" yields no address, and the next call on the same parser still works.
        assertEquals(0, p.parseAddresses("Mail Delivery System <>").length);
        assertEquals("joe@example.com", p.parseAddresses("Joe <joe@example.com>")[0].getString("Address"));
    }
}
