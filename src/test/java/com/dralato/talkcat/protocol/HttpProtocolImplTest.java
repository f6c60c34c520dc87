package com.dralato.talkcat.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J17: the three lookups answer what the account platform knows (stubs/mobiles.properties maps 13900000000). */
public class HttpProtocolImplTest {
	private final IConnection platform = new HttpProtocolImpl();

	@Test
	public void knownNumberIsFoundWithItsAccount() {
		assertTrue(platform.isExistMobile("13900000000"));
		assertTrue(platform.isExistAccount("13900000000"));
		assertEquals("tester", platform.getAccountByMobile("13900000000"));
	}

	@Test
	public void unknownNumberIsNotFound() {
		String number = "1" + System.currentTimeMillis();
		assertFalse(platform.isExistMobile(number));
		assertFalse(platform.isExistAccount(number));
		assertNull(platform.getAccountByMobile(number));
	}
}
