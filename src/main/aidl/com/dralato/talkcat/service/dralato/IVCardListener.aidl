package com.dralato.talkcat.service.dralato;

import com.dralato.talkcat.service.dralato.DralaToVCard;

/** Results of IVCard's calls. */
interface IVCardListener {
	void getVCard(in DralaToVCard vcard);

	void saveSuccess(boolean isSuccess);
}
