package com.dralato.talkcat.service.aidl;

import com.dralato.talkcat.service.aidl.IChat;

interface IChatManager {
	void deleteChatNotification(IChat chat);
}
