-- What the app's server does on the muc. (public chatrooms) service beside plain MUC: the rooms of a small
-- data file (node|name a line) exist as public, persistent, non-anonymous rooms; the muc#rooms node of the
-- service lists every public room (jid, name); disco#items of a room lists its occupants (room/nick)
-- with their affiliation.
local st = require "util.stanza";
local jid = require "util.jid";
local muc = module:depends("muc");

local rooms_file = module:get_option_string("heyu_chatrooms_file");
local f = rooms_file and io.open(rooms_file);
if f then
	for line in f:lines() do
		local node, name = line:match("^([^#|]+)|(.+)$");
		if node then
			local room_jid = node .. "@" .. module.host;
			local room = muc.get_room_from_jid(room_jid) or muc.create_room(room_jid);
			room:set_name(name);
			room:set_public(true);
			room:set_persistent(true);
			room:set_whois("anyone");
			room:save(true);
		end
	end
	f:close();
end

module:hook("iq-get/host/http://jabber.org/protocol/disco#items:query", function(event)
	local stanza = event.stanza;
	local node = stanza.tags[1].attr.node;
	if node ~= "http://jabber.org/protocol/muc#rooms" then return; end
	local reply = st.reply(stanza):tag("query", { xmlns = "http://jabber.org/protocol/disco#items", node = node });
	for room in muc.all_rooms() do
		if room:get_public() then
			reply:tag("item", { jid = room.jid, name = room:get_name() or jid.node(room.jid) }):up();
		end
	end
	event.origin.send(reply);
	return true;
end, 10);

module:hook("iq-get/bare/http://jabber.org/protocol/disco#items:query", function(event)
	local stanza = event.stanza;
	local room = not stanza.tags[1].attr.node and muc.get_room_from_jid(jid.bare(stanza.attr.to));
	if not room then return; end
	local reply = st.reply(stanza):query("http://jabber.org/protocol/disco#items");
	for nick, occupant in room:each_occupant() do
		reply:tag("item", { jid = nick, affiliation = room:get_affiliation(occupant.bare_jid) or "none" }):up();
	end
	event.origin.send(reply);
	return true;
end, 10);

-- A message to a room from someone who is not in it (the server lost the occupant) comes back with its body
-- and the legacy code 406.
module:hook("muc-occupant-groupchat", function(event)
	if event.occupant then return; end
	local reply = st.error_reply(event.stanza, "cancel", "not-acceptable", "You are not currently connected to this chat");
	reply:get_child("error").attr.code = "406";
	local body = event.stanza:get_child("body");
	if body then reply:reset():add_child(st.clone(body)); end
	event.origin.send(reply);
	return true;
end, 60); -- before the role check (50)
