package com.dralato.talkcat.service.dralato;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import com.dralato.talkcat.BeemService;
import com.dralato.talkcat.service.Contact;
import com.dralato.talkcat.service.RosterAdapter;
import com.dralato.talkcat.utils.dralato.DralaToDatabaseHelp;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smackx.packet.VCard;

public class DralaToVCardAdapter extends IVCard.Stub {
	/**
	 * RemoteCallbackList drops listeners whose process has died, so broadcasts skip them.
	 */
	private final RemoteCallbackList<IVCardListener> vcardListener = new RemoteCallbackList<IVCardListener>();
	private DralaToDatabaseHelp database;
	private String from;
	private RosterAdapter rosterAdapter;

	public void setmService(BeemService mService) {
		this.mService = mService;
	}

	private BeemService mService;

	public DralaToDatabaseHelp getDatabase() {
		return database;
	}

	public void setDatabase(DralaToDatabaseHelp database) {
		this.database = database;
	}

	public RosterAdapter getRosterAdapter() {
		return rosterAdapter;
	}

	public void setRosterAdapter(RosterAdapter rosterAdapter) {
		this.rosterAdapter = rosterAdapter;
	}

	private Connection connection;

	public DralaToVCardAdapter(Connection connection) {
		this.connection = connection;
	}

	public void addVCardListener(IVCardListener listener) throws RemoteException {
		vcardListener.register(listener);
	}

	public void removeVCardListener(IVCardListener listener) throws RemoteException {
		vcardListener.unregister(listener);
	}

	private void addPacketListener(PacketListener p) {
		// A null filter passes every packet to the listener.
		connection.addPacketListener(p, null);
	}

	private void removePacketListener(PacketListener p) {
		connection.removePacketListener(p);
	}

	@Override
	public void setFrom(String from) throws RemoteException {
		this.from = from;
	}

	/**
	 * 获取所有用户的VCard信息
	 */
	public List<DralaToVCard> getAllUserInfo() {
		List<DralaToVCard> vcards=new ArrayList<DralaToVCard>();
		String userID = removeResource(connection.getUser());
		try {
			List<Contact> friends = rosterAdapter.getContactList();
			for (int i = 0; i < friends.size(); i++) {
				String mjid = friends.get(i).getJID();
				// The collector is created before the request is sent so that a fast reply is not
				// missed. Each request has its own packet ID, so only this contact's VCard is taken.
				String packetID = Packet.nextID();
				PacketCollector userInfoPacket = connection.createPacketCollector(new AndFilter(new PacketTypeFilter(VCard.class), new PacketIDFilter(packetID)));
				DralaToVCard userInfo = new DralaToVCard();
				VCard user = new VCard();
				user.setFrom(userID);
				user.setTo(mjid);
				user.setPacketID(packetID);
				user.setType(IQ.Type.GET);
				connection.sendPacket(user);
				// Contacts are fetched one at a time. One whose VCard does not come within the reply
				// timeout is left out.
				VCard get = (VCard) userInfoPacket.nextResult(SmackConfiguration.getPacketReplyTimeout());
				userInfoPacket.cancel();
				if (get == null)
					continue;
				userInfo.setName(get.getFirstName());
				userInfo.setNickName(get.getNickName());
				userInfo.setPhoneNumber(get.getPhoneWork("VOICE"));
				userInfo.setOrgion(get.getAddressFieldHome("REGION"));
				userInfo.setCity(get.getAddressFieldHome("LOCALITY"));
				userInfo.setEmail(get.getEmailHome());
				userInfo.setAvatar(get.getAvatar());
				userInfo.setFrom(get.getFrom());
				userInfo.setTo(get.getTo());
				vcards.add(userInfo);
			}
			// The user's own vCard is fetched last and appended, so a full result has the count of
			// contacts that answered plus one entries.
			String packetID = Packet.nextID();
			PacketCollector userInfoPacket = connection.createPacketCollector(new AndFilter(new PacketTypeFilter(VCard.class), new PacketIDFilter(packetID)));
			VCard user = new VCard();
			DralaToVCard userInfo = new DralaToVCard();
			user.setFrom(userID);
			user.setTo(userID);
			user.setPacketID(packetID);
			user.setType(IQ.Type.GET);
			connection.sendPacket(user);
			VCard get = (VCard) userInfoPacket.nextResult(SmackConfiguration.getPacketReplyTimeout());
			userInfoPacket.cancel();
			if (get == null)
				return vcards;
			userInfo.setName(get.getFirstName());
			userInfo.setNickName(get.getNickName());
			userInfo.setPhoneNumber(get.getPhoneWork("VOICE"));
			userInfo.setOrgion(get.getAddressFieldHome("REGION"));
			userInfo.setCity(get.getAddressFieldHome("LOCALITY"));
			userInfo.setEmail(get.getEmailHome());
			userInfo.setAvatar(get.getAvatar());
			userInfo.setFrom(get.getFrom());
			userInfo.setTo(get.getTo());
			vcards.add(userInfo);
			return vcards;
		} catch (RemoteException e) {
			// If the contact list cannot be read, whatever was gathered so far is returned, which
			// excludes the user's own vCard.
			e.printStackTrace();
			return vcards;
		}

	}

	/** 去除登陆过程中string中的"/" **/
	private String removeResource(String jid) {
		// Drops everything from the last slash on, so "a@b/res" becomes "a@b". A JID with no slash
		// is returned unchanged.
		return jid.contains("/") ? jid.substring(0, jid.lastIndexOf("/")) : jid;
	}

	/**
	 * 保存VCard信息
	 */
	@Override
	public boolean saveVCard(String from, DralaToVCard ivcard) throws RemoteException {
		boolean saved = false;
		VCard vcard = new VCard();
		// The SET replaces the whole card on the server, so the stored one is loaded first and
		// what the fields below do not set is sent back unchanged. Smack keeps a loaded avatar
		// only as data, so it is set again to be sent.
		try {
			vcard.load(connection);
			vcard.setAvatar(vcard.getAvatar());
		} catch (XMPPException e) {
			e.printStackTrace();
		}
		vcard.setFrom(removeResource(from));
		vcard.setPacketID(Packet.nextID());
		vcard.setType(IQ.Type.SET);
		vcard.setNickName(ivcard.getNickName());
		vcard.setFirstName(ivcard.getName());
		vcard.setEmailHome(ivcard.getEmail());
		vcard.setPhoneWork("VOICE", ivcard.getPhoneNumber());
		vcard.setAddressFieldHome("REGION", ivcard.getOrgion());
		vcard.setAddressFieldHome("LOCALITY", ivcard.getCity());
		// Replies are matched by the packet ID set above. Only a result reply within the reply
		// timeout counts as a save; an error reply or none is a failed save.
		PacketCollector vcardCollector = connection.createPacketCollector(new PacketIDFilter(vcard.getPacketID()));
		connection.sendPacket(vcard);
		Packet result = vcardCollector.nextResult(SmackConfiguration.getPacketReplyTimeout());
		vcardCollector.cancel();
		saved = result instanceof IQ && ((IQ) result).getType() == IQ.Type.RESULT;
		if (saved) {
			// The local copy is written only after the server has accepted the save, so
			// preferences reflect only values the server stored.
			SharedPreferences userInfoPreference = mService.getSharedPreferences("UserVCardInfo", Context.MODE_PRIVATE);
			SharedPreferences.Editor edit_userinfo = userInfoPreference.edit();
			edit_userinfo.putString("name", vcard.getFirstName());
			edit_userinfo.putString("nickname", vcard.getNickName());
			edit_userinfo.putString("phonenumber", vcard.getPhoneWork("VOICE"));
			edit_userinfo.putString("orgion", vcard.getAddressFieldHome("REGION"));
			edit_userinfo.putString("city", vcard.getAddressFieldHome("LOCALITY"));
			edit_userinfo.putString("email", vcard.getEmailHome());
			edit_userinfo.commit();
		}
		// Every beginBroadcast must be paired with finishBroadcast, and broadcasts on the list
		// must not overlap. A RemoteException from one listener is caught so that the rest are
		// still notified.
		synchronized (vcardListener) {
			int count = vcardListener.beginBroadcast();
			for (int index = 0; index < count; index++) {
				IVCardListener broadcastItem = vcardListener.getBroadcastItem(index);
				try {
					broadcastItem.saveSuccess(saved);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			vcardListener.finishBroadcast();
		}
		return saved;
	}

	/**
	 * 根据用户id获取VCard信息
	 */
	@Override
	public void getVCard(String from, String to) throws RemoteException {
		final VCard vcard = new VCard();
		vcard.setFrom(removeResource(from));
		vcard.setTo(to);
		vcard.setPacketID(Packet.nextID());
		vcard.setType(IQ.Type.GET);
		// nextResult() blocks up to the reply timeout, so the request runs on its own thread and
		// this method returns before any answer. Results reach callers only through the
		// registered listeners; a request with no answer in time tells them nothing.
		Thread getInfo=new Thread(){
			public void run() {
				// Requiring both the VCard type and this request's ID keeps unrelated vCards from
				// being delivered as the answer.
				PacketCollector vcardCollector = connection.createPacketCollector(new AndFilter(new PacketTypeFilter(VCard.class), new PacketIDFilter(vcard.getPacketID())));
				connection.sendPacket(vcard);
				VCard result = (VCard) vcardCollector.nextResult(SmackConfiguration.getPacketReplyTimeout());
				vcardCollector.cancel();
				if (result != null) {
					synchronized (vcardListener) {
						int count = vcardListener.beginBroadcast();
						for (int index = 0; index < count; index++) {
							IVCardListener vlistener = vcardListener.getBroadcastItem(index);
							// Each listener is handed its own DralaToVCard instance.
							DralaToVCard dralaToVCard = new DralaToVCard();
							dralaToVCard.setName(result.getFirstName());
							dralaToVCard.setNickName(result.getNickName());
							dralaToVCard.setPhoneNumber(result.getPhoneWork("VOICE"));
							dralaToVCard.setOrgion(result.getAddressFieldHome("REGION"));
							dralaToVCard.setCity(result.getAddressFieldHome("LOCALITY"));
							dralaToVCard.setEmail(result.getEmailHome());
							dralaToVCard.setAvatar(result.getAvatar());
							try {
								vlistener.getVCard(dralaToVCard);
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						}
						vcardListener.finishBroadcast();
					}
				}
			}
		};
		getInfo.start();
	}

	private PacketListener receive = new PacketListener() {
		@Override
		public void processPacket(Packet packet) {
			if (packet instanceof VCard) {
				Log.i("测试是否是VCard，能输出此行说明能够识别", "********************");
			}
			// When no sender ID has been set, the connection's full user string, resource
			// included, is used for matching.
			if (from == null || from.equals(""))
				from = connection.getUser();
			if (packet.getPacketID().equals(from)) {
				Log.i("查看xml文件", packet.toXML() + "");
				if (packet instanceof VCard) {
					VCard vcard = (VCard) packet;
					Log.i("DralaToVCardAdapter>>>PacketListener->processPacket   if   start", "*****");
					int count = vcardListener.beginBroadcast();
					for (int index = 0; index < count; index++) {
						IVCardListener vlistener = vcardListener.getBroadcastItem(index);
						DralaToVCard dralaToVCard = new DralaToVCard();
						dralaToVCard.setName(vcard.getFirstName());
						dralaToVCard.setNickName(vcard.getNickName());
						dralaToVCard.setPhoneNumber(vcard.getPhoneWork("VOICE"));
						dralaToVCard.setOrgion(vcard.getAddressFieldHome("REGION"));
						dralaToVCard.setCity(vcard.getAddressFieldHome("LOCALITY"));
						dralaToVCard.setEmail(vcard.getEmailHome());
						dralaToVCard.setAvatar(vcard.getAvatar());
						try {
							vlistener.getVCard(dralaToVCard);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
					vcardListener.finishBroadcast();
					Log.i("DralaToVCardAdapter>>>PacketListener->processPacket   if   end", "*****");
				} else {
					Log.i("DralaToVCardAdapter>>>PacketListener->processPacket 修改个人信息 成功start", "******");
					int count = vcardListener.beginBroadcast();
					for (int index = 0; index < count; index++) {
						IVCardListener broadcastItem = vcardListener.getBroadcastItem(index);
						try {
							broadcastItem.saveSuccess(true);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
					vcardListener.finishBroadcast();
					Log.i("DralaToVCardAdapter>>>PacketListener->processPacket 修改个人信息 成功end", "******");
				}
			}
			Log.i("DralaToVCardAdapter>>>PacketListener->processPacket   end退出方法", "*****");
		}
	};
}
