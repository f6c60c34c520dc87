package com.dralato.talkcat.service.aidl;

interface IChat {
	String getOtrStatus();
}
