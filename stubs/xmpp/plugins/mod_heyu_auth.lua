-- What the app's server adds to logins: the X-YAP-TOKEN SASL mechanism (a token from the token file that
-- the local HTTP server shares, lines "token user"), a new token and the tts on every <success/>, and
-- the refusal of inactive accounts.
local nodeprep = require "util.encodings".stringprep.nodeprep;
local filters = require "util.filters";
local uuid = require "util.uuid";

local tokens_file = module:get_option_string("heyu_tokens_file");
local tts = module:get_option_number("heyu_tts", 900000);

local function token_user(token)
	local f = io.open(tokens_file);
	if not f then return nil; end
	for line in f:lines() do
		local t, user = line:match("^%s*(%S+)%s+(%S+)");
		if t == token then f:close(); return user; end
	end
	f:close();
end

-- Accounts the app's server refuses at login: lines "user code" in the inactive file; a login that would
-- succeed fails with the condition "account-inactive-<code>" (12 temporarily disabled, 13 disabled).
local inactive_file = module:get_option_string("heyu_inactive_file");

local function inactive_code(user)
	local f = inactive_file and io.open(inactive_file);
	if not f then return nil; end
	for line in f:lines() do
		local u, code = line:match("^%s*(%S+)%s+(%d+)");
		if u == user then f:close(); return code; end
	end
	f:close();
end

local function refusing(mechanism)
	return function(self, message)
		local status, ret, text = mechanism(self, message);
		local code = status == "success" and inactive_code(self.username);
		if code then
			return "failure", "account-inactive-" .. code;
		end
		return status, ret, text;
	end
end

local sasl = require "util.sasl";
require "util.sasl.plain".init(function(name, backends, f, cb)
	sasl.registerMechanism(name, backends, refusing(f), cb);
end);

-- The response is laid out like PLAIN: "\0" user "\0" token. Offered wherever PLAIN is.
sasl.registerMechanism("X-YAP-TOKEN", { "plain" }, refusing(function(self, message)
	local user, token = (message or ""):match("^[^%z]*%z([^%z]+)%z([^%z]+)$");
	user = user and nodeprep(user);
	if not user or token_user(token) ~= user then
		return "failure", "not-authorized";
	end
	self.username = user;
	return "success";
end));

module:hook("authentication-success", function(event)
	local session = event.session;
	local token = uuid.generate():gsub("-", "");
	local f = assert(io.open(tokens_file, "a"));
	f:write(token, " ", session.username, "\n");
	f:close();
	local function add_token(stanza)
		if stanza.name == "success" and stanza.attr.xmlns == "urn:ietf:params:xml:ns:xmpp-sasl" then
			stanza.attr.token, stanza.attr.tts = token, tostring(tts);
			filters.remove_filter(session, "stanzas/out", add_token);
		end
		return stanza;
	end
	filters.add_filter(session, "stanzas/out", add_token);
end);
