-- What the app's server does on the vgc. (virtual group chat) service beside plain MUC: a message of type
-- vgc to a group goes to every member, from group/sender; the group's name is its vgc#roomname (config
-- form, room info, and the subject of a vgc message); disco#items of a group lists its members with
-- their affiliation, and the muc#rooms node of the service lists the groups of the asking user. A new
-- member is invited (jabber:x:conference) by the group; unavailable presence to the group itself leaves it;
-- a muc#admin query sets the affiliation of each of its items (Prosody's takes only the first).
local st = require "util.stanza";
local jid = require "util.jid";
local dataform = require "util.dataforms";
local muc = module:depends("muc");

local member_affiliations = { owner = true, admin = true, member = true };

local function members(room)
	local list = {};
	for who, affiliation in room:each_affiliation() do
		if member_affiliations[affiliation] then list[who] = affiliation; end
	end
	return list;
end

module:hook("message/bare", function(event)
	local origin, stanza = event.origin, event.stanza;
	if stanza.attr.type ~= "vgc" then return; end
	local room = muc.get_room_from_jid(jid.bare(stanza.attr.to));
	if not room then return; end
	local list = members(room);
	if not list[jid.bare(stanza.attr.from)] then
		origin.send(st.error_reply(stanza, "auth", "forbidden"));
		return true;
	end
	local subject = stanza:get_child_text("subject");
	if subject and room:set_name(subject) then room:save(true); end
	local from = room.jid .. "/" .. jid.node(stanza.attr.from);
	for member in pairs(list) do
		local copy = st.clone(stanza);
		copy.attr.from, copy.attr.to = from, member;
		module:send(copy);
	end
	return true;
end, 10);

module:hook("iq-get/bare/http://jabber.org/protocol/disco#items:query", function(event)
	local stanza = event.stanza;
	local room = not stanza.tags[1].attr.node and muc.get_room_from_jid(jid.bare(stanza.attr.to));
	if not room then return; end
	local reply = st.reply(stanza):query("http://jabber.org/protocol/disco#items");
	for member, affiliation in pairs(members(room)) do
		reply:tag("item", { jid = member, affiliation = affiliation }):up();
	end
	event.origin.send(reply);
	return true;
end, 10);

module:hook("iq-get/host/http://jabber.org/protocol/disco#items:query", function(event)
	local stanza = event.stanza;
	local node = stanza.tags[1].attr.node;
	if node ~= "http://jabber.org/protocol/muc#rooms" then return; end
	local user = jid.bare(stanza.attr.from);
	local reply = st.reply(stanza):tag("query", { xmlns = "http://jabber.org/protocol/disco#items", node = node });
	for room in muc.all_rooms() do
		if member_affiliations[room:get_affiliation(user)] then
			reply:tag("item", { jid = room.jid, name = room:get_name() or jid.node(room.jid) }):up();
		end
	end
	event.origin.send(reply);
	return true;
end, 10);

-- The app submits Form("submit") with only vgc#roomname: no FORM_TYPE, which Prosody requires.
module:hook("iq-set/bare/http://jabber.org/protocol/muc#owner:query", function(event)
	local form = event.stanza.tags[1]:get_child("x", "jabber:x:data");
	if form and form.tags[1] and dataform.get_type(form) == "" then
		form:add_direct_child(st.stanza("field", { var = "FORM_TYPE" })
			:text_tag("value", "http://jabber.org/protocol/muc#roomconfig"));
	end
end, 10);

module:hook("muc-config-form", function(event)
	table.insert(event.form, { name = "vgc#roomname", type = "text-single", value = event.room:get_name() });
end);

module:hook("muc-config-submitted/vgc#roomname", function(event)
	event.room:set_name(event.value);
end);

module:hook("muc-disco#info", function(event)
	table.insert(event.form, { name = "vgc#roomname", type = "text-single" });
	event.formdata["vgc#roomname"] = event.room:get_name() or "";
end);

module:hook("muc-set-affiliation", function(event)
	if event.affiliation == "member" and event.previous_affiliation == "none" then
		module:send(st.message({ from = event.room.jid, to = event.jid })
			:tag("x", { xmlns = "jabber:x:conference", jid = event.room.jid }));
	end
end);

-- A member's own leave (reason "left", below) ends the membership first, and goes out as a leave: no status
-- 321 of a removal.
module:hook("muc-broadcast-presence", function(event)
	if event.reason == "left" then
		event.x:maptags(function(tag) if tag.attr.code ~= "321" then return tag; end end);
	end
end);

module:hook("presence/bare", function(event)
	local stanza = event.stanza;
	local room = stanza.attr.type == "unavailable" and muc.get_room_from_jid(jid.bare(stanza.attr.to));
	if room and member_affiliations[room:get_affiliation(stanza.attr.from)] then
		room:set_affiliation(true, jid.bare(stanza.attr.from), "none", "left");
	end
end, 10);

module:hook("iq-set/bare/http://jabber.org/protocol/muc#admin:query", function(event)
	local origin, stanza = event.origin, event.stanza;
	local room = muc.get_room_from_jid(jid.bare(stanza.attr.to));
	if not room then return; end
	for item in stanza.tags[1]:childtags("item") do
		local ok, errtype, err = room:set_affiliation(stanza.attr.from, item.attr.jid or "", item.attr.affiliation);
		if not ok then
			origin.send(st.error_reply(stanza, errtype, err));
			return true;
		end
	end
	origin.send(st.reply(stanza));
	return true;
end, 10);
