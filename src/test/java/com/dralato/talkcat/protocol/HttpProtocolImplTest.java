package com.dralato.talkcat.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dralato.talkcat.Xmpp;

import org.junit.Test;

/** The lookups answer what the account platform knows (stubs/mobiles.properties maps 13900000000 to tester). */
public class HttpProtocolImplTest {
	private final IConnection platform = new HttpProtocolImpl();

	@Test
	public void knownNumberIsFoundWithItsAccount() throws Exception {
		assertTrue(platform.isExistMobile("13900000000"));
		assertFalse(platform.isExistAccount("13900000000"));
		assertTrue(platform.isExistAccount(Xmpp.account())); // an account of that name on the XMPP server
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
