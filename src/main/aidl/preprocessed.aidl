parcelable com.dralato.talkcat.service.Contact;
parcelable com.dralato.talkcat.service.PresenceAdapter;
parcelable com.dralato.talkcat.service.UserInfo;
parcelable com.dralato.talkcat.service.dralato.DralaToVCard;
interface com.dralato.talkcat.service.dralato.IVCard;
interface com.dralato.talkcat.service.dralato.IFileTransferListener;
