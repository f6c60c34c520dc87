-- Part of the XMPP server stand-in, loaded by stubs/prosody.cfg.lua: a vcard-temp get for an account
-- that never saved a card is answered with an empty <vCard xmlns='vcard-temp'/>, where Prosody's
-- mod_vcard answers item-not-found. Stored cards and saving stay with mod_vcard.
local st = require "util.stanza";
local jid_split = require "util.jid".split;
local user_exists = require "core.usermanager".user_exists;

local vcards = module:open_store("vcard");

module:hook("iq/bare/vcard-temp:vCard", function(event)
	local session, stanza = event.origin, event.stanza;
	local node = stanza.attr.to and jid_split(stanza.attr.to) or session.username;
	if stanza.attr.type == "get" and user_exists(node, module.host) and not vcards:get(node) then
		session.send(st.reply(stanza):tag("vCard", { xmlns = "vcard-temp" }));
		return true;
	end
end, 1); -- before mod_vcard
