-- What the app's server does after a buddy match: the two users of each match (lines "user user" of the
-- buddies file that the local HTTP server writes) get each other as a both-way roster item, pushed to their
-- sessions, and each gets the other's presence a few seconds later, after the app has stored the match.
local st = require "util.stanza";
local rostermanager = require "core.rostermanager";

local buddies_file = module:get_option_string("heyu_buddies_file");
local done = 0; -- lines of the file already applied

local function befriend(user, contact)
	local roster = rostermanager.load_roster(user, module.host);
	local contact_jid = contact .. "@" .. module.host;
	if not roster or (roster[contact_jid] and roster[contact_jid].subscription == "both") then return; end
	roster[contact_jid] = { subscription = "both", groups = {} };
	rostermanager.save_roster(user, module.host, roster, contact_jid);
	rostermanager.roster_push(user, module.host, contact_jid);
end

local function probe(user, contact)
	module:send(st.presence({ type = "probe", from = user .. "@" .. module.host, to = contact .. "@" .. module.host }));
end

module:add_timer(0, function()
	local f = io.open(buddies_file);
	if f then
		local n = 0;
		for line in f:lines() do
			n = n + 1;
			local a, b = line:match("^%s*(%S+)%s+(%S+)");
			if n > done and a then
				befriend(a, b);
				befriend(b, a);
				module:add_timer(3, function() -- once the app has stored the match's rows from the HTTP reply
					probe(a, b);
					probe(b, a);
				end);
			end
		end
		done = n;
		f:close();
	end
	return 0.5;
end);
