-- What the app's server adds to one-to-one messages: receipts in its short form (<x xmlns="j:x:event"/>) to
-- the sender of a chat or secret message with a body or a form (jabber:x:data): <de>id</de> when it reaches
-- a session of the peer, <o>id</o> when it is stored offline; and a displayed event (XEP-0022, jabber:x:event) from the reader goes
-- on to the original sender as <di>id</di>. A private message through a chatroom gets its receipt at the
-- sender's real address, which the room knows.
local st = require "util.stanza";
local jid = require "util.jid";
local filters = require "util.filters";

local function real_jid(from)
	local host = from and prosody.hosts[jid.host(from)];
	local room = host and host.modules.muc and host.modules.muc.get_room_from_jid(jid.bare(from));
	local occupant = room and room:get_occupant_by_nick(from);
	return occupant and occupant.jid or from;
end

local function receipt(stanza, tag)
	local from = real_jid(stanza.attr.from);
	if not (stanza.attr.type == "chat" or stanza.attr.type == "secret") or not stanza.attr.id
		or ((stanza:get_child_text("body") or "") == "" and not stanza:get_child("x", "jabber:x:data"))
		or not from or jid.host(from) ~= module.host then
		return;
	end
	module:send(st.message({ from = jid.bare(stanza.attr.to), to = from })
		:tag("x", { xmlns = "j:x:event" }):text_tag(tag, stanza.attr.id));
end

filters.add_filter_hook(function(session)
	filters.add_filter(session, "stanzas/out", function(stanza)
		if session.type == "c2s" and stanza.name == "message" then receipt(stanza, "de"); end
		return stanza;
	end);
end);

module:hook("message/offline/handle", function(event)
	receipt(event.stanza, "o");
end, 1);

local function displayed(event)
	local event_x = event.stanza:get_child("x", "jabber:x:event");
	local id = event_x and event_x:get_child("displayed") and event_x:get_child_text("id");
	if id then
		event.stanza:maptags(function(tag) return tag ~= event_x and tag or nil; end);
		event.stanza:tag("x", { xmlns = "j:x:event" }):text_tag("di", id):up();
	end
end
module:hook("message/full", displayed, 1);
module:hook("message/bare", displayed, 1);
