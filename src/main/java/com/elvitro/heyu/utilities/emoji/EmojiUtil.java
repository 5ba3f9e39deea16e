/*
 * Maps HTML numeric character entities to bundled drawable resources, and uses that table to show
 * characters in text as inline images. The static map is filled once when the class is initialized
 * and only read afterwards. Every image follows one path: a char is converted by escapeHtml into
 * an entity string, which is looked up in the map to get a resource id, which is loaded as a
 * Drawable scaled to three quarters of its size and wrapped in an ImageSpan over that one char.
 * getSpannableEmojiText builds a new SpannableString from any CharSequence, while
 * setSpannableEmojiText marks a range of an existing Editable in place. The remaining methods
 * convert between char and entity form, test whether a char is a candidate and count candidate
 * chars, and none of them need a particular call order.
 */
package com.elvitro.heyu.utilities.emoji;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.elvitro.heyu.R;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

/**
 * The class is final with a private constructor and only static members, so it is used only
 * through its static methods and the one shared lookup table.
 */
public final class EmojiUtil {

    /**
     * Lookup table from an entity string, in the exact form escapeHtml writes it, to a drawable
     * resource id. Matching is plain string equality, so a zero-padded or hexadecimal spelling of
     * the same number is not found. When put is called twice with the same key, the later value
     * replaces the earlier one, so each key holds exactly one id. The table is read only through
     * get in getEmojiResourceId and getEmojiDrawable.
     */
    private static Map<String, Integer> emojiMap = new HashMap<>();

    static {
        // Keys are HTML character entities, values are the matching emoji drawables.
        emojiMap.put("&#58389;", R.drawable.emoji_person_58389);
        emojiMap.put("&#58392;", R.drawable.emoji_person_58392);
        emojiMap.put("&#58381;", R.drawable.emoji_person_58381);
        emojiMap.put("&#58387;", R.drawable.emoji_person_58387);
        emojiMap.put("&#57608;", R.drawable.emoji_person_57608);
        emojiMap.put("&#28548;", R.drawable.emoji_person_128548);
        emojiMap.put("&#28565;", R.drawable.emoji_person_128565);
        emojiMap.put("&#28558;", R.drawable.emoji_person_128558);
        emojiMap.put("&#58370;", R.drawable.emoji_person_58370);
        emojiMap.put("&#58650;", R.drawable.emoji_person_58650);
        emojiMap.put("&#58645;", R.drawable.emoji_person_58645);
        emojiMap.put("&#28572;", R.drawable.emoji_person_128572);
        emojiMap.put("&#28584;", R.drawable.emoji_person_128584);
        emojiMap.put("&#58158;", R.drawable.emoji_person_58158);
        emojiMap.put("&#57660;", R.drawable.emoji_person_57660);
        emojiMap.put("&#57358;", R.drawable.emoji_person_57358);
        emojiMap.put("&#57362;", R.drawable.emoji_person_57362);
        emojiMap.put("&#58397;", R.drawable.emoji_person_58397);
        emojiMap.put("&#58408;", R.drawable.emoji_person_58408);
        emojiMap.put("&#58404;", R.drawable.emoji_person_58404);
        emojiMap.put("&#28112;", R.drawable.emoji_person_128112);
        emojiMap.put("&#57351;", R.drawable.emoji_person_57351);
        emojiMap.put("&#28090;", R.drawable.emoji_person_128090);
        emojiMap.put("&#58147;", R.drawable.emoji_person_58147);
        emojiMap.put("&#58156;", R.drawable.emoji_person_58156);
        emojiMap.put("&#58151;", R.drawable.emoji_person_58151);
        emojiMap.put("&#57396;", R.drawable.emoji_person_57396);
        emojiMap.put("&#57431;", R.drawable.emoji_person_57431);
        emojiMap.put("&#58391;", R.drawable.emoji_person_58391);
        emojiMap.put("&#58372;", R.drawable.emoji_person_58372);
        emojiMap.put("&#58386;", R.drawable.emoji_person_58386);
        emojiMap.put("&#28553;", R.drawable.emoji_person_128553);
        emojiMap.put("&#58375;", R.drawable.emoji_person_58375);
        emojiMap.put("&#58384;", R.drawable.emoji_person_58384);
        emojiMap.put("&#28556;", R.drawable.emoji_person_128556);
        emojiMap.put("&#28529;", R.drawable.emoji_person_128529);
        emojiMap.put("&#57345;", R.drawable.emoji_person_57345);
        emojiMap.put("&#57422;", R.drawable.emoji_person_57422);
        emojiMap.put("&#28576;", R.drawable.emoji_person_128576);
        emojiMap.put("&#28585;", R.drawable.emoji_person_128585);
        emojiMap.put("&#58159;", R.drawable.emoji_person_58159);
        emojiMap.put("&#58160;", R.drawable.emoji_person_58160);
        emojiMap.put("&#58401;", R.drawable.emoji_person_58401);
        emojiMap.put("&#58402;", R.drawable.emoji_person_58402);
        emojiMap.put("&#57359;", R.drawable.emoji_person_57359);
        emojiMap.put("&#28106;", R.drawable.emoji_person_128106);
        emojiMap.put("&#58403;", R.drawable.emoji_person_58403);
        emojiMap.put("&#28590;", R.drawable.emoji_person_128590);
        emojiMap.put("&#28094;", R.drawable.emoji_person_128094);
        emojiMap.put("&#58137;", R.drawable.emoji_person_58137);
        emojiMap.put("&#28093;", R.drawable.emoji_person_128093);
        emojiMap.put("&#58154;", R.drawable.emoji_person_58154);
        emojiMap.put("&#28149;", R.drawable.emoji_person_128149);
        emojiMap.put("&#57397;", R.drawable.emoji_person_57397);
        emojiMap.put("&#28512;", R.drawable.emoji_person_128512);
        emojiMap.put("&#28535;", R.drawable.emoji_person_128535);
        emojiMap.put("&#58371;", R.drawable.emoji_person_58371);
        emojiMap.put("&#58385;", R.drawable.emoji_person_58385);
        emojiMap.put("&#28555;", R.drawable.emoji_person_128555);
        emojiMap.put("&#28518;", R.drawable.emoji_person_128518);
        emojiMap.put("&#28543;", R.drawable.emoji_person_128543);
        emojiMap.put("&#28528;", R.drawable.emoji_person_128528);
        emojiMap.put("&#58646;", R.drawable.emoji_person_58646);
        emojiMap.put("&#57346;", R.drawable.emoji_person_57346);
        emojiMap.put("&#58652;", R.drawable.emoji_person_58652);
        emojiMap.put("&#28575;", R.drawable.emoji_person_128575);
        emojiMap.put("&#28586;", R.drawable.emoji_person_128586);
        emojiMap.put("&#28171;", R.drawable.emoji_person_128171);
        emojiMap.put("&#58395;", R.drawable.emoji_person_58395);
        emojiMap.put("&#58400;", R.drawable.emoji_person_58400);
        emojiMap.put("&#57902;", R.drawable.emoji_person_57902);
        emojiMap.put("&#58399;", R.drawable.emoji_person_58399);
        emojiMap.put("&#28108;", R.drawable.emoji_person_128108);
        emojiMap.put("&#57939;", R.drawable.emoji_person_57939);
        emojiMap.put("&#28589;", R.drawable.emoji_person_128589);
        emojiMap.put("&#58138;", R.drawable.emoji_person_58138);
        emojiMap.put("&#27933;", R.drawable.emoji_person_127933);
        emojiMap.put("&#28091;", R.drawable.emoji_person_128091);
        emojiMap.put("&#58157;", R.drawable.emoji_person_58157);
        emojiMap.put("&#28150;", R.drawable.emoji_person_128150);
        emojiMap.put("&#28100;", R.drawable.emoji_person_128100);
        emojiMap.put("&#57430;", R.drawable.emoji_person_57430);
        emojiMap.put("&#28537;", R.drawable.emoji_person_128537);
        emojiMap.put("&#58378;", R.drawable.emoji_person_58378);
        emojiMap.put("&#58376;", R.drawable.emoji_person_58376);
        emojiMap.put("&#58379;", R.drawable.emoji_person_58379);
        emojiMap.put("&#28523;", R.drawable.emoji_person_128523);
        emojiMap.put("&#28550;", R.drawable.emoji_person_128550);
        emojiMap.put("&#28533;", R.drawable.emoji_person_128533);
        emojiMap.put("&#58647;", R.drawable.emoji_person_58647);
        emojiMap.put("&#57348;", R.drawable.emoji_person_57348);
        emojiMap.put("&#28570;", R.drawable.emoji_person_128570);
        emojiMap.put("&#28569;", R.drawable.emoji_person_128569);
        emojiMap.put("&#57628;", R.drawable.emoji_person_57628);
        emojiMap.put("&#28165;", R.drawable.emoji_person_128165);
        emojiMap.put("&#58393;", R.drawable.emoji_person_58393);
        emojiMap.put("&#57357;", R.drawable.emoji_person_57357);
        emojiMap.put("&#57903;", R.drawable.emoji_person_57903);
        emojiMap.put("&#57676;", R.drawable.emoji_person_57676);
        emojiMap.put("&#28109;", R.drawable.emoji_person_128109);
        emojiMap.put("&#28587;", R.drawable.emoji_person_128587);
        emojiMap.put("&#58406;", R.drawable.emoji_person_58406);
        emojiMap.put("&#57662;", R.drawable.emoji_person_57662);
        emojiMap.put("&#28086;", R.drawable.emoji_person_128086);
        emojiMap.put("&#28083;", R.drawable.emoji_person_128083);
        emojiMap.put("&#58155;", R.drawable.emoji_person_58155);
        emojiMap.put("&#28158;", R.drawable.emoji_person_128158);
        emojiMap.put("&#28101;", R.drawable.emoji_person_128101);
        emojiMap.put("&#58388;", R.drawable.emoji_person_58388);
        emojiMap.put("&#57605;", R.drawable.emoji_person_57605);
        emojiMap.put("&#58382;", R.drawable.emoji_person_58382);
        emojiMap.put("&#58369;", R.drawable.emoji_person_58369);
        emojiMap.put("&#57607;", R.drawable.emoji_person_57607);
        emojiMap.put("&#58380;", R.drawable.emoji_person_58380);
        emojiMap.put("&#28551;", R.drawable.emoji_person_128551);
        emojiMap.put("&#28559;", R.drawable.emoji_person_128559);
        emojiMap.put("&#57682;", R.drawable.emoji_person_57682);
        emojiMap.put("&#57349;", R.drawable.emoji_person_57349);
        emojiMap.put("&#28568;", R.drawable.emoji_person_128568);
        emojiMap.put("&#28574;", R.drawable.emoji_person_128574);
        emojiMap.put("&#57612;", R.drawable.emoji_person_57612);
        emojiMap.put("&#58164;", R.drawable.emoji_person_58164);
        emojiMap.put("&#58394;", R.drawable.emoji_person_58394);
        emojiMap.put("&#57360;", R.drawable.emoji_person_57360);
        emojiMap.put("&#57905;", R.drawable.emoji_person_57905);
        emojiMap.put("&#57857;", R.drawable.emoji_person_57857);
        emojiMap.put("&#57617;", R.drawable.emoji_person_57617);
        emojiMap.put("&#58142;", R.drawable.emoji_person_58142);
        emojiMap.put("&#58627;", R.drawable.emoji_person_58627);
        emojiMap.put("&#58139;", R.drawable.emoji_person_58139);
        emojiMap.put("&#58145;", R.drawable.emoji_person_58145);
        emojiMap.put("&#58132;", R.drawable.emoji_person_58132);
        emojiMap.put("&#57378;", R.drawable.emoji_person_57378);
        emojiMap.put("&#58153;", R.drawable.emoji_person_58153);
        emojiMap.put("&#28172;", R.drawable.emoji_person_128172);
        emojiMap.put("&#58373;", R.drawable.emoji_person_58373);
        emojiMap.put("&#58377;", R.drawable.emoji_person_58377);
        emojiMap.put("&#57432;", R.drawable.emoji_person_57432);
        emojiMap.put("&#58383;", R.drawable.emoji_person_58383);
        emojiMap.put("&#57433;", R.drawable.emoji_person_57433);
        emojiMap.put("&#28526;", R.drawable.emoji_person_128526);
        emojiMap.put("&#28520;", R.drawable.emoji_person_128520);
        emojiMap.put("&#28566;", R.drawable.emoji_person_128566);
        emojiMap.put("&#58651;", R.drawable.emoji_person_58651);
        emojiMap.put("&#58648;", R.drawable.emoji_person_58648);
        emojiMap.put("&#28571;", R.drawable.emoji_person_128571);
        emojiMap.put("&#28121;", R.drawable.emoji_person_128121);
        emojiMap.put("&#57434;", R.drawable.emoji_person_57434);
        emojiMap.put("&#58161;", R.drawable.emoji_person_58161);
        emojiMap.put("&#28069;", R.drawable.emoji_person_128069);
        emojiMap.put("&#57361;", R.drawable.emoji_person_57361);
        emojiMap.put("&#57904;", R.drawable.emoji_person_57904);
        emojiMap.put("&#57621;", R.drawable.emoji_person_57621);
        emojiMap.put("&#58405;", R.drawable.emoji_person_58405);
        emojiMap.put("&#58143;", R.drawable.emoji_person_58143);
        emojiMap.put("&#57614;", R.drawable.emoji_person_57614);
        emojiMap.put("&#57350;", R.drawable.emoji_person_57350);
        emojiMap.put("&#58146;", R.drawable.emoji_person_58146);
        emojiMap.put("&#58428;", R.drawable.emoji_person_58428);
        emojiMap.put("&#57379;", R.drawable.emoji_person_57379);
        emojiMap.put("&#28140;", R.drawable.emoji_person_128140);
        emojiMap.put("&#58678;", R.drawable.emoji_person_58678);
        emojiMap.put("&#57606;", R.drawable.emoji_person_57606);
        emojiMap.put("&#28539;", R.drawable.emoji_person_128539);
        emojiMap.put("&#58374;", R.drawable.emoji_person_58374);
        emojiMap.put("&#28531;", R.drawable.emoji_person_128531);
        emojiMap.put("&#58390;", R.drawable.emoji_person_58390);
        emojiMap.put("&#28564;", R.drawable.emoji_person_128564);
        emojiMap.put("&#57626;", R.drawable.emoji_person_57626);
        emojiMap.put("&#28519;", R.drawable.emoji_person_128519);
        emojiMap.put("&#58654;", R.drawable.emoji_person_58654);
        emojiMap.put("&#58649;", R.drawable.emoji_person_58649);
        emojiMap.put("&#28573;", R.drawable.emoji_person_128573);
        emojiMap.put("&#28122;", R.drawable.emoji_person_128122);
        emojiMap.put("&#57629;", R.drawable.emoji_person_57629);
        emojiMap.put("&#28167;", R.drawable.emoji_person_128167);
        emojiMap.put("&#58396;", R.drawable.emoji_person_58396);
        emojiMap.put("&#58398;", R.drawable.emoji_person_58398);
        emojiMap.put("&#58407;", R.drawable.emoji_person_58407);
        emojiMap.put("&#58655;", R.drawable.emoji_person_58655);
        emojiMap.put("&#58409;", R.drawable.emoji_person_58409);
        emojiMap.put("&#58141;", R.drawable.emoji_person_58141);
        emojiMap.put("&#58136;", R.drawable.emoji_person_58136);
        emojiMap.put("&#58114;", R.drawable.emoji_person_58114);
        emojiMap.put("&#57630;", R.drawable.emoji_person_57630);
        emojiMap.put("&#58140;", R.drawable.emoji_person_58140);
        emojiMap.put("&#58152;", R.drawable.emoji_person_58152);
        emojiMap.put("&#57347;", R.drawable.emoji_person_57347);
        emojiMap.put("&#28173;", R.drawable.emoji_person_128173);

        // The groups of put calls differ only in the drawable name prefix they use. A HashMap
        // keeps no insertion order, so grouping or reordering these lines has no effect on
        // lookups. If a key appears in two places, the put that runs last decides its value.
        emojiMap.put("&#57426;", R.drawable.emoji_nature_57426);
        emojiMap.put("&#57424;", R.drawable.emoji_nature_57424);
        emojiMap.put("&#57609;", R.drawable.emoji_nature_57609);
        emojiMap.put("&#58657;", R.drawable.emoji_nature_58657);
        emojiMap.put("&#58661;", R.drawable.emoji_nature_58661);
        emojiMap.put("&#58658;", R.drawable.emoji_nature_58658);
        emojiMap.put("&#28000;", R.drawable.emoji_nature_128000);
        emojiMap.put("&#28019;", R.drawable.emoji_nature_128019);
        emojiMap.put("&#28010;", R.drawable.emoji_nature_128010);
        emojiMap.put("&#58118;", R.drawable.emoji_nature_58118);
        emojiMap.put("&#57624;", R.drawable.emoji_nature_57624);
        emojiMap.put("&#58119;", R.drawable.emoji_nature_58119);
        emojiMap.put("&#27774;", R.drawable.emoji_nature_127774);
        emojiMap.put("&#27765;", R.drawable.emoji_nature_127765);
        emojiMap.put("&#27757;", R.drawable.emoji_nature_127757);
        emojiMap.put("&#57418;", R.drawable.emoji_nature_57418);
        emojiMap.put("&#58435;", R.drawable.emoji_nature_58435);
        emojiMap.put("&#58666;", R.drawable.emoji_nature_58666);
        emojiMap.put("&#58663;", R.drawable.emoji_nature_58663);
        emojiMap.put("&#58664;", R.drawable.emoji_nature_58664);
        emojiMap.put("&#58659;", R.drawable.emoji_nature_58659);
        emojiMap.put("&#28029;", R.drawable.emoji_nature_128029);
        emojiMap.put("&#57369;", R.drawable.emoji_nature_57369);
        emojiMap.put("&#28003;", R.drawable.emoji_nature_128003);
        emojiMap.put("&#28021;", R.drawable.emoji_nature_128021);
        emojiMap.put("&#58672;", R.drawable.emoji_nature_58672);
        emojiMap.put("&#57392;", R.drawable.emoji_nature_57392);
        emojiMap.put("&#58439;", R.drawable.emoji_nature_58439);
        emojiMap.put("&#27794;", R.drawable.emoji_nature_127794);
        emojiMap.put("&#27773;", R.drawable.emoji_nature_127773);
        emojiMap.put("&#27766;", R.drawable.emoji_nature_127766);
        emojiMap.put("&#27758;", R.drawable.emoji_nature_127758);
        // Keys are written without padding, so a shorter number appears as "&#9925;" and not with
        // leading zeros. A new key must be spelled the way escapeHtml writes the matching char, or
        // the span methods never find it.
        emojiMap.put("&#9925;", R.drawable.emoji_nature_9925);
        emojiMap.put("&#27745;", R.drawable.emoji_nature_127745);
        emojiMap.put("&#57423;", R.drawable.emoji_nature_57423);
        emojiMap.put("&#57425;", R.drawable.emoji_nature_57425);
        emojiMap.put("&#57370;", R.drawable.emoji_nature_57370);
        emojiMap.put("&#28037;", R.drawable.emoji_nature_128037);
        emojiMap.put("&#28028;", R.drawable.emoji_nature_128028);
        emojiMap.put("&#58656;", R.drawable.emoji_nature_58656);
        emojiMap.put("&#28005;", R.drawable.emoji_nature_128005);
        emojiMap.put("&#28022;", R.drawable.emoji_nature_128022);
        emojiMap.put("&#28042;", R.drawable.emoji_nature_128042);
        emojiMap.put("&#58116;", R.drawable.emoji_nature_58116);
        emojiMap.put("&#57625;", R.drawable.emoji_nature_57625);
        emojiMap.put("&#27795;", R.drawable.emoji_nature_127795);
        emojiMap.put("&#27770;", R.drawable.emoji_nature_127770);
        emojiMap.put("&#27767;", R.drawable.emoji_nature_127767);
        emojiMap.put("&#27759;", R.drawable.emoji_nature_127759);
        emojiMap.put("&#57417;", R.drawable.emoji_nature_57417);
        emojiMap.put("&#27752;", R.drawable.emoji_nature_127752);
        emojiMap.put("&#57427;", R.drawable.emoji_nature_57427);
        emojiMap.put("&#57611;", R.drawable.emoji_nature_57611);
        emojiMap.put("&#58665;", R.drawable.emoji_nature_58665);
        emojiMap.put("&#28035;", R.drawable.emoji_nature_128035);
        emojiMap.put("&#28030;", R.drawable.emoji_nature_128030);
        emojiMap.put("&#57428;", R.drawable.emoji_nature_57428);
        emojiMap.put("&#28007;", R.drawable.emoji_nature_128007);
        emojiMap.put("&#28001;", R.drawable.emoji_nature_128001);
        emojiMap.put("&#28006;", R.drawable.emoji_nature_128006);
        emojiMap.put("&#57616;", R.drawable.emoji_nature_57616);
        emojiMap.put("&#27807;", R.drawable.emoji_nature_127807);
        emojiMap.put("&#27792;", R.drawable.emoji_nature_127792);
        emojiMap.put("&#27761;", R.drawable.emoji_nature_127761);
        emojiMap.put("&#27768;", R.drawable.emoji_nature_127768);
        emojiMap.put("&#27755;", R.drawable.emoji_nature_127755);
        emojiMap.put("&#57661;", R.drawable.emoji_nature_57661);
        emojiMap.put("&#58430;", R.drawable.emoji_nature_58430);
        emojiMap.put("&#28057;", R.drawable.emoji_nature_128057);
        emojiMap.put("&#28061;", R.drawable.emoji_nature_128061);
        emojiMap.put("&#58662;", R.drawable.emoji_nature_58662);
        emojiMap.put("&#58670;", R.drawable.emoji_nature_58670);
        emojiMap.put("&#28012;", R.drawable.emoji_nature_128012);
        emojiMap.put("&#28011;", R.drawable.emoji_nature_128011);
        emojiMap.put("&#28009;", R.drawable.emoji_nature_128009);
        emojiMap.put("&#28002;", R.drawable.emoji_nature_128002);
        emojiMap.put("&#28008;", R.drawable.emoji_nature_128008);
        emojiMap.put("&#57394;", R.drawable.emoji_nature_57394);
        emojiMap.put("&#58436;", R.drawable.emoji_nature_58436);
        emojiMap.put("&#27793;", R.drawable.emoji_nature_127793);
        emojiMap.put("&#27762;", R.drawable.emoji_nature_127762);
        emojiMap.put("&#27772;", R.drawable.emoji_nature_127772);
        emojiMap.put("&#27756;", R.drawable.emoji_nature_127756);
        emojiMap.put("&#57419;", R.drawable.emoji_nature_57419);
        emojiMap.put("&#58668;", R.drawable.emoji_nature_58668);
        emojiMap.put("&#58667;", R.drawable.emoji_nature_58667);
        emojiMap.put("&#28060;", R.drawable.emoji_nature_128060);
        emojiMap.put("&#58669;", R.drawable.emoji_nature_58669);
        emojiMap.put("&#57610;", R.drawable.emoji_nature_57610);
        emojiMap.put("&#28004;", R.drawable.emoji_nature_128004);
        emojiMap.put("&#57652;", R.drawable.emoji_nature_57652);
        emojiMap.put("&#28050;", R.drawable.emoji_nature_128050);
        emojiMap.put("&#28041;", R.drawable.emoji_nature_128041);
        emojiMap.put("&#58117;", R.drawable.emoji_nature_58117);
        emojiMap.put("&#27812;", R.drawable.emoji_nature_127812);
        emojiMap.put("&#27804;", R.drawable.emoji_nature_127804);
        emojiMap.put("&#27763;", R.drawable.emoji_nature_127763);
        emojiMap.put("&#27771;", R.drawable.emoji_nature_127771);
        emojiMap.put("&#27776;", R.drawable.emoji_nature_127776);
        emojiMap.put("&#10052;", R.drawable.emoji_nature_10052);
        emojiMap.put("&#58673;", R.drawable.emoji_nature_58673);
        emojiMap.put("&#58671;", R.drawable.emoji_nature_58671);
        emojiMap.put("&#57429;", R.drawable.emoji_nature_57429);
        emojiMap.put("&#28034;", R.drawable.emoji_nature_128034);
        emojiMap.put("&#58433;", R.drawable.emoji_nature_58433);
        emojiMap.put("&#28015;", R.drawable.emoji_nature_128015);
        emojiMap.put("&#28016;", R.drawable.emoji_nature_128016);
        emojiMap.put("&#28033;", R.drawable.emoji_nature_128033);
        emojiMap.put("&#28062;", R.drawable.emoji_nature_128062);
        emojiMap.put("&#58115;", R.drawable.emoji_nature_58115);
        emojiMap.put("&#58120;", R.drawable.emoji_nature_58120);
        emojiMap.put("&#27760;", R.drawable.emoji_nature_127760);
        emojiMap.put("&#27764;", R.drawable.emoji_nature_127764);
        emojiMap.put("&#57420;", R.drawable.emoji_nature_57420);
        emojiMap.put("&#1088;", R.drawable.emoji_nature_11088);
        emojiMap.put("&#57416;", R.drawable.emoji_nature_57416);

        // Adding an image needs only a new put with the entity key and its resource id. Both span
        // methods and both lookup getters pick it up with no other change. isCharacterEmoji and
        // getEmojiCount never consult the map, so they are unaffected.
        emojiMap.put("&#58422;", R.drawable.emoji_object_58422);
        emojiMap.put("&#58432;", R.drawable.emoji_object_58432);
        emojiMap.put("&#57618;", R.drawable.emoji_object_57618);
        emojiMap.put("&#57405;", R.drawable.emoji_object_57405);
        emojiMap.put("&#28190;", R.drawable.emoji_object_128190);
        emojiMap.put("&#57675;", R.drawable.emoji_object_57675);
        emojiMap.put("&#58149;", R.drawable.emoji_object_58149);
        emojiMap.put("&#8986;", R.drawable.emoji_object_8986);
        emojiMap.put("&#57615;", R.drawable.emoji_object_57615);
        emojiMap.put("&#28705;", R.drawable.emoji_object_128705);
        emojiMap.put("&#28682;", R.drawable.emoji_object_128682);
        emojiMap.put("&#57647;", R.drawable.emoji_object_57647);
        emojiMap.put("&#57604;", R.drawable.emoji_object_57604);
        emojiMap.put("&#28239;", R.drawable.emoji_object_128239);
        emojiMap.put("&#58113;", R.drawable.emoji_object_58113);
        emojiMap.put("&#28220;", R.drawable.emoji_object_128220);
        emojiMap.put("&#58131;", R.drawable.emoji_object_58131);
        emojiMap.put("&#28213;", R.drawable.emoji_object_128213);
        emojiMap.put("&#28218;", R.drawable.emoji_object_128218);
        emojiMap.put("&#58626;", R.drawable.emoji_object_58626);
        emojiMap.put("&#27929;", R.drawable.emoji_object_127929);
        emojiMap.put("&#27183;", R.drawable.emoji_object_127183);
        emojiMap.put("&#57368;", R.drawable.emoji_object_57368);
        emojiMap.put("&#28693;", R.drawable.emoji_object_128693);
        emojiMap.put("&#58413;", R.drawable.emoji_object_58413);
        emojiMap.put("&#57415;", R.drawable.emoji_object_57415);
        emojiMap.put("&#57632;", R.drawable.emoji_object_57632);
        emojiMap.put("&#58188;", R.drawable.emoji_object_58188);
        emojiMap.put("&#58189;", R.drawable.emoji_object_58189);
        emojiMap.put("&#58170;", R.drawable.emoji_object_58170);
        emojiMap.put("&#27852;", R.drawable.emoji_object_127852);
        emojiMap.put("&#27826;", R.drawable.emoji_object_127826);
        emojiMap.put("&#27824;", R.drawable.emoji_object_127824);
        emojiMap.put("&#58423;", R.drawable.emoji_object_58423);
        emojiMap.put("&#58434;", R.drawable.emoji_object_58434);
        emojiMap.put("&#27883;", R.drawable.emoji_object_127883);
        emojiMap.put("&#57352;", R.drawable.emoji_object_57352);
        emojiMap.put("&#57356;", R.drawable.emoji_object_57356);
        emojiMap.put("&#57642;", R.drawable.emoji_object_57642);
        emojiMap.put("&#28277;", R.drawable.emoji_object_128277);
        emojiMap.put("&#57669;", R.drawable.emoji_object_57669);
        emojiMap.put("&#28294;", R.drawable.emoji_object_128294);
        emojiMap.put("&#57663;", R.drawable.emoji_object_57663);
        emojiMap.put("&#58126;", R.drawable.emoji_object_58126);
        emojiMap.put("&#28180;", R.drawable.emoji_object_128180);
        emojiMap.put("&#28231;", R.drawable.emoji_object_128231);
        emojiMap.put("&#57601;", R.drawable.emoji_object_57601);
        emojiMap.put("&#28196;", R.drawable.emoji_object_128196);
        emojiMap.put("&#28203;", R.drawable.emoji_object_128203);
        emojiMap.put("&#28204;", R.drawable.emoji_object_128204);
        emojiMap.put("&#28215;", R.drawable.emoji_object_128215);
        emojiMap.put("&#28214;", R.drawable.emoji_object_128214);
        emojiMap.put("&#58148;", R.drawable.emoji_object_58148);
        emojiMap.put("&#27931;", R.drawable.emoji_object_127931);
        emojiMap.put("&#27924;", R.drawable.emoji_object_127924);
        emojiMap.put("&#57366;", R.drawable.emoji_object_57366);
        emojiMap.put("&#28692;", R.drawable.emoji_object_128692);
        emojiMap.put("&#57367;", R.drawable.emoji_object_57367);
        emojiMap.put("&#58124;", R.drawable.emoji_object_58124);
        emojiMap.put("&#58171;", R.drawable.emoji_object_58171);
        emojiMap.put("&#58180;", R.drawable.emoji_object_58180);
        emojiMap.put("&#58179;", R.drawable.emoji_object_58179);
        emojiMap.put("&#27848;", R.drawable.emoji_object_127848);
        emojiMap.put("&#27853;", R.drawable.emoji_object_127853);
        emojiMap.put("&#27815;", R.drawable.emoji_object_127815);
        emojiMap.put("&#27821;", R.drawable.emoji_object_127821);
        emojiMap.put("&#58424;", R.drawable.emoji_object_58424);
        emojiMap.put("&#58438;", R.drawable.emoji_object_58438);
        emojiMap.put("&#58130;", R.drawable.emoji_object_58130);
        emojiMap.put("&#28249;", R.drawable.emoji_object_128249);
        emojiMap.put("&#57354;", R.drawable.emoji_object_57354);
        emojiMap.put("&#57640;", R.drawable.emoji_object_57640);
        emojiMap.put("&#57666;", R.drawable.emoji_object_57666);
        emojiMap.put("&#57668;", R.drawable.emoji_object_57668);
        emojiMap.put("&#28262;", R.drawable.emoji_object_128262);
        emojiMap.put("&#28703;", R.drawable.emoji_object_128703);
        emojiMap.put("&#58129;", R.drawable.emoji_object_58129);
        emojiMap.put("&#28181;", R.drawable.emoji_object_128181);
        emojiMap.put("&#28229;", R.drawable.emoji_object_128229);
        emojiMap.put("&#28234;", R.drawable.emoji_object_128234);
        emojiMap.put("&#28195;", R.drawable.emoji_object_128195);
        emojiMap.put("&#28197;", R.drawable.emoji_object_128197);
        emojiMap.put("&#28206;", R.drawable.emoji_object_128206);
        emojiMap.put("&#28216;", R.drawable.emoji_object_128216);
        emojiMap.put("&#28278;", R.drawable.emoji_object_128278);
        emojiMap.put("&#57404;", R.drawable.emoji_object_57404);
        emojiMap.put("&#57410;", R.drawable.emoji_object_57410);
        emojiMap.put("&#57645;", R.drawable.emoji_object_57645);
        emojiMap.put("&#57365;", R.drawable.emoji_object_57365);
        emojiMap.put("&#27937;", R.drawable.emoji_object_127937);
        emojiMap.put("&#27907;", R.drawable.emoji_object_127907);
        emojiMap.put("&#57412;", R.drawable.emoji_object_57412);
        emojiMap.put("&#27831;", R.drawable.emoji_object_127831);
        emojiMap.put("&#27845;", R.drawable.emoji_object_127845);
        emojiMap.put("&#58172;", R.drawable.emoji_object_58172);
        emojiMap.put("&#58431;", R.drawable.emoji_object_58431);
        emojiMap.put("&#27855;", R.drawable.emoji_object_127855);
        emojiMap.put("&#58184;", R.drawable.emoji_object_58184);
        emojiMap.put("&#27840;", R.drawable.emoji_object_127840);
        emojiMap.put("&#58426;", R.drawable.emoji_object_58426);
        emojiMap.put("&#58437;", R.drawable.emoji_object_58437);
        emojiMap.put("&#27882;", R.drawable.emoji_object_127882);
        emojiMap.put("&#57641;", R.drawable.emoji_object_57641);
        emojiMap.put("&#57353;", R.drawable.emoji_object_57353);
        emojiMap.put("&#28265;", R.drawable.emoji_object_128265);
        emojiMap.put("&#58135;", R.drawable.emoji_object_58135);
        emojiMap.put("&#28271;", R.drawable.emoji_object_128271);
        emojiMap.put("&#28261;", R.drawable.emoji_object_128261);
        emojiMap.put("&#57664;", R.drawable.emoji_object_57664);
        emojiMap.put("&#57619;", R.drawable.emoji_object_57619);
        emojiMap.put("&#28183;", R.drawable.emoji_object_128183);
        emojiMap.put("&#28228;", R.drawable.emoji_object_128228);
        emojiMap.put("&#28236;", R.drawable.emoji_object_128236);
        emojiMap.put("&#28209;", R.drawable.emoji_object_128209);
        emojiMap.put("&#28198;", R.drawable.emoji_object_128198);
        emojiMap.put("&#10002;", R.drawable.emoji_object_10002);
        emojiMap.put("&#28217;", R.drawable.emoji_object_128217);
        emojiMap.put("&#28219;", R.drawable.emoji_object_128219);
        emojiMap.put("&#58122;", R.drawable.emoji_object_58122);
        emojiMap.put("&#57408;", R.drawable.emoji_object_57408);
        emojiMap.put("&#27922;", R.drawable.emoji_object_127922);
        emojiMap.put("&#58412;", R.drawable.emoji_object_58412);
        emojiMap.put("&#27943;", R.drawable.emoji_object_127943);
        emojiMap.put("&#57413;", R.drawable.emoji_object_57413);
        emojiMap.put("&#27865;", R.drawable.emoji_object_127865);
        emojiMap.put("&#27830;", R.drawable.emoji_object_127830);
        emojiMap.put("&#58178;", R.drawable.emoji_object_58178);
        emojiMap.put("&#57671;", R.drawable.emoji_object_57671);
        emojiMap.put("&#58187;", R.drawable.emoji_object_58187);
        emojiMap.put("&#58185;", R.drawable.emoji_object_58185);
        emojiMap.put("&#58183;", R.drawable.emoji_object_58183);
        emojiMap.put("&#58186;", R.drawable.emoji_object_58186);
        emojiMap.put("&#58425;", R.drawable.emoji_object_58425);
        emojiMap.put("&#57627;", R.drawable.emoji_object_57627);
        emojiMap.put("&#58128;", R.drawable.emoji_object_58128);
        emojiMap.put("&#57638;", R.drawable.emoji_object_57638);
        emojiMap.put("&#28222;", R.drawable.emoji_object_128222);
        emojiMap.put("&#28264;", R.drawable.emoji_object_128264);
        emojiMap.put("&#9203;", R.drawable.emoji_object_9203);
        emojiMap.put("&#28272;", R.drawable.emoji_object_128272);
        emojiMap.put("&#28268;", R.drawable.emoji_object_128268);
        emojiMap.put("&#28295;", R.drawable.emoji_object_128295);
        emojiMap.put("&#28298;", R.drawable.emoji_object_128298);
        emojiMap.put("&#28182;", R.drawable.emoji_object_128182);
        emojiMap.put("&#9993;", R.drawable.emoji_object_9993);
        emojiMap.put("&#28237;", R.drawable.emoji_object_128237);
        emojiMap.put("&#28202;", R.drawable.emoji_object_128202);
        emojiMap.put("&#28199;", R.drawable.emoji_object_128199);
        emojiMap.put("&#9999;", R.drawable.emoji_object_9999);
        emojiMap.put("&#28211;", R.drawable.emoji_object_128211);
        emojiMap.put("&#28300;", R.drawable.emoji_object_128300);
        emojiMap.put("&#27932;", R.drawable.emoji_object_127932);
        emojiMap.put("&#57409;", R.drawable.emoji_object_57409);
        emojiMap.put("&#57648;", R.drawable.emoji_object_57648);
        emojiMap.put("&#27945;", R.drawable.emoji_object_127945);
        emojiMap.put("&#57649;", R.drawable.emoji_object_57649);
        emojiMap.put("&#58168;", R.drawable.emoji_object_58168);
        emojiMap.put("&#27863;", R.drawable.emoji_object_127863);
        emojiMap.put("&#58175;", R.drawable.emoji_object_58175);
        emojiMap.put("&#58173;", R.drawable.emoji_object_58173);
        emojiMap.put("&#58169;", R.drawable.emoji_object_58169);
        emojiMap.put("&#57414;", R.drawable.emoji_object_57414);
        emojiMap.put("&#27823;", R.drawable.emoji_object_127823);
        emojiMap.put("&#27825;", R.drawable.emoji_object_127825);
        emojiMap.put("&#58185;", R.drawable.emoji_object_58185);
        emojiMap.put("&#58427;", R.drawable.emoji_object_58427);
        emojiMap.put("&#58440;", R.drawable.emoji_object_58440);
        emojiMap.put("&#57667;", R.drawable.emoji_object_57667);
        emojiMap.put("&#57639;", R.drawable.emoji_object_57639);
        emojiMap.put("&#28223;", R.drawable.emoji_object_128223);
        emojiMap.put("&#57665;", R.drawable.emoji_object_57665);
        emojiMap.put("&#8987;", R.drawable.emoji_object_8987);
        emojiMap.put("&#57407;", R.drawable.emoji_object_57407);
        emojiMap.put("&#28267;", R.drawable.emoji_object_128267);
        emojiMap.put("&#28297;", R.drawable.emoji_object_128297);
        emojiMap.put("&#58127;", R.drawable.emoji_object_58127);
        emojiMap.put("&#28179;", R.drawable.emoji_object_128179);
        emojiMap.put("&#57603;", R.drawable.emoji_object_57603);
        emojiMap.put("&#57602;", R.drawable.emoji_object_57602);
        emojiMap.put("&#28200;", R.drawable.emoji_object_128200);
        emojiMap.put("&#28193;", R.drawable.emoji_object_128193);
        emojiMap.put("&#28207;", R.drawable.emoji_object_128207);
        emojiMap.put("&#28212;", R.drawable.emoji_object_128212);
        emojiMap.put("&#28301;", R.drawable.emoji_object_128301);
        emojiMap.put("&#57406;", R.drawable.emoji_object_57406);
        emojiMap.put("&#57643;", R.drawable.emoji_object_57643);
        emojiMap.put("&#58411;", R.drawable.emoji_object_58411);
        emojiMap.put("&#27923;", R.drawable.emoji_object_127923);
        emojiMap.put("&#57363;", R.drawable.emoji_object_57363);
        emojiMap.put("&#58123;", R.drawable.emoji_object_58123);
        emojiMap.put("&#57411;", R.drawable.emoji_object_57411);
        emojiMap.put("&#58177;", R.drawable.emoji_object_58177);
        emojiMap.put("&#58174;", R.drawable.emoji_object_58174);
        emojiMap.put("&#27849;", R.drawable.emoji_object_127849);
        emojiMap.put("&#27850;", R.drawable.emoji_object_127850);
        emojiMap.put("&#58182;", R.drawable.emoji_object_58182);
        emojiMap.put("&#27816;", R.drawable.emoji_object_127816);
        emojiMap.put("&#27805;", R.drawable.emoji_object_127805);
        emojiMap.put("&#57623;", R.drawable.emoji_object_57623);
        emojiMap.put("&#57395;", R.drawable.emoji_object_57395);
        emojiMap.put("&#28302;", R.drawable.emoji_object_128302);
        emojiMap.put("&#58134;", R.drawable.emoji_object_58134);
        emojiMap.put("&#57355;", R.drawable.emoji_object_57355);
        emojiMap.put("&#28263;", R.drawable.emoji_object_128263);
        emojiMap.put("&#9200;", R.drawable.emoji_object_9200);
        emojiMap.put("&#28270;", R.drawable.emoji_object_128270);
        emojiMap.put("&#57620;", R.drawable.emoji_object_57620);
        emojiMap.put("&#57622;", R.drawable.emoji_object_57622);
        emojiMap.put("&#57659;", R.drawable.emoji_object_57659);
        emojiMap.put("&#28184;", R.drawable.emoji_object_128184);
        emojiMap.put("&#28232;", R.drawable.emoji_object_128232);
        emojiMap.put("&#28230;", R.drawable.emoji_object_128230);
        emojiMap.put("&#28201;", R.drawable.emoji_object_128201);
        emojiMap.put("&#28194;", R.drawable.emoji_object_128194);
        emojiMap.put("&#28208;", R.drawable.emoji_object_128208);
        emojiMap.put("&#28210;", R.drawable.emoji_object_128210);
        emojiMap.put("&#28240;", R.drawable.emoji_object_128240);
        emojiMap.put("&#58150;", R.drawable.emoji_object_58150);
        emojiMap.put("&#27918;", R.drawable.emoji_object_127918);
        emojiMap.put("&#58410;", R.drawable.emoji_object_58410);
        emojiMap.put("&#57364;", R.drawable.emoji_object_57364);
        emojiMap.put("&#27938;", R.drawable.emoji_object_127938);
        emojiMap.put("&#27868;", R.drawable.emoji_object_127868);
        emojiMap.put("&#27829;", R.drawable.emoji_object_127829);
        emojiMap.put("&#27844;", R.drawable.emoji_object_127844);
        emojiMap.put("&#58176;", R.drawable.emoji_object_58176);
        emojiMap.put("&#27854;", R.drawable.emoji_object_127854);
        emojiMap.put("&#27851;", R.drawable.emoji_object_127851);
        emojiMap.put("&#27819;", R.drawable.emoji_object_127819);
        emojiMap.put("&#27820;", R.drawable.emoji_object_127820);

        emojiMap.put("&#57398;", R.drawable.emoji_places_57398);
        emojiMap.put("&#57686;", R.drawable.emoji_places_57686);
        emojiMap.put("&#58442;", R.drawable.emoji_places_58442);
        emojiMap.put("&#28510;", R.drawable.emoji_places_128510);
        emojiMap.put("&#27904;", R.drawable.emoji_places_127904);
        emojiMap.put("&#28675;", R.drawable.emoji_places_128675);
        emojiMap.put("&#28650;", R.drawable.emoji_places_128650);
        emojiMap.put("&#28647;", R.drawable.emoji_places_128647);
        emojiMap.put("&#58414;", R.drawable.emoji_places_58414);
        emojiMap.put("&#27969;", R.drawable.emoji_places_127969);
        emojiMap.put("&#58625;", R.drawable.emoji_places_58625);
        emojiMap.put("&#57670;", R.drawable.emoji_places_57670);
        emojiMap.put("&#57403;", R.drawable.emoji_places_57403);
        emojiMap.put("&#57636;", R.drawable.emoji_places_57636);
        emojiMap.put("&#9875;", R.drawable.emoji_places_9875);
        emojiMap.put("&#57401;", R.drawable.emoji_places_57401);
        emojiMap.put("&#28669;", R.drawable.emoji_places_128669);
        emojiMap.put("&#28664;", R.drawable.emoji_places_128664);
        emojiMap.put("&#57687;", R.drawable.emoji_places_57687);
        emojiMap.put("&#57688;", R.drawable.emoji_places_57688);
        emojiMap.put("&#58629;", R.drawable.emoji_places_58629);
        emojiMap.put("&#57421;", R.drawable.emoji_places_57421);
        emojiMap.put("&#57633;", R.drawable.emoji_places_57633);
        emojiMap.put("&#57613;", R.drawable.emoji_places_57613);
        emojiMap.put("&#28654;", R.drawable.emoji_places_128654);
        emojiMap.put("&#28651;", R.drawable.emoji_places_128651);
        emojiMap.put("&#57371;", R.drawable.emoji_places_57371);
        emojiMap.put("&#57400;", R.drawable.emoji_places_57400);
        emojiMap.put("&#58429;", R.drawable.emoji_places_58429);
        emojiMap.put("&#58630;", R.drawable.emoji_places_58630);
        emojiMap.put("&#58441;", R.drawable.emoji_places_58441);
        emojiMap.put("&#58419;", R.drawable.emoji_places_58419);
        emojiMap.put("&#57373;", R.drawable.emoji_places_57373);
        emojiMap.put("&#57375;", R.drawable.emoji_places_57375);
        emojiMap.put("&#57374;", R.drawable.emoji_places_57374);
        emojiMap.put("&#57690;", R.drawable.emoji_places_57690);
        emojiMap.put("&#57683;", R.drawable.emoji_places_57683);
        emojiMap.put("&#57399;", R.drawable.emoji_places_57399);
        emojiMap.put("&#57634;", R.drawable.emoji_places_57634);
        emojiMap.put("&#27747;", R.drawable.emoji_places_127747);
        emojiMap.put("&#57858;", R.drawable.emoji_places_57858);
        emojiMap.put("&#57631;", R.drawable.emoji_places_57631);
        emojiMap.put("&#58421;", R.drawable.emoji_places_58421);
        emojiMap.put("&#28654;", R.drawable.emoji_places_128654);
        emojiMap.put("&#28662;", R.drawable.emoji_places_128662);
        emojiMap.put("&#57685;", R.drawable.emoji_places_57685);
        emojiMap.put("&#58628;", R.drawable.emoji_places_58628);
        emojiMap.put("&#58632;", R.drawable.emoji_places_58632);
        emojiMap.put("&#58653;", R.drawable.emoji_places_58653);
        emojiMap.put("&#57372;", R.drawable.emoji_places_57372);
        emojiMap.put("&#28641;", R.drawable.emoji_places_128641);
        emojiMap.put("&#28648;", R.drawable.emoji_places_128648);
        emojiMap.put("&#57689;", R.drawable.emoji_places_57689);
        emojiMap.put("&#28667;", R.drawable.emoji_places_128667);
        emojiMap.put("&#57677;", R.drawable.emoji_places_57677);
        emojiMap.put("&#27972;", R.drawable.emoji_places_127972);
        emojiMap.put("&#58633;", R.drawable.emoji_places_58633);
        emojiMap.put("&#27753;", R.drawable.emoji_places_127753);
        emojiMap.put("&#57653;", R.drawable.emoji_places_57653);
        emojiMap.put("&#28642;", R.drawable.emoji_places_128642);
        emojiMap.put("&#28645;", R.drawable.emoji_places_128645);
        emojiMap.put("&#28653;", R.drawable.emoji_places_128653);
        emojiMap.put("&#58415;", R.drawable.emoji_places_58415);
        emojiMap.put("&#28680;", R.drawable.emoji_places_128680);
        emojiMap.put("&#28673;", R.drawable.emoji_places_128673);
        emojiMap.put("&#28678;", R.drawable.emoji_places_128678);
        emojiMap.put("&#57651;", R.drawable.emoji_places_57651);
        emojiMap.put("&#58635;", R.drawable.emoji_places_58635);
        emojiMap.put("&#58639;", R.drawable.emoji_places_58639);
        emojiMap.put("&#58418;", R.drawable.emoji_places_58418);
        emojiMap.put("&#28671;", R.drawable.emoji_places_128671);
        emojiMap.put("&#57678;", R.drawable.emoji_places_57678);
        emojiMap.put("&#57635;", R.drawable.emoji_places_57635);
        emojiMap.put("&#58644;", R.drawable.emoji_places_58644);
        emojiMap.put("&#58642;", R.drawable.emoji_places_58642);
        emojiMap.put("&#28660;", R.drawable.emoji_places_128660);
        emojiMap.put("&#28672;", R.drawable.emoji_places_128672);
        emojiMap.put("&#57938;", R.drawable.emoji_places_57938);
        emojiMap.put("&#28511;", R.drawable.emoji_places_128511);
        emojiMap.put("&#58638;", R.drawable.emoji_places_58638);
        emojiMap.put("&#58640;", R.drawable.emoji_places_58640);
        emojiMap.put("&#58416;", R.drawable.emoji_places_58416);
        emojiMap.put("&#28668;", R.drawable.emoji_places_128668);
        emojiMap.put("&#57655;", R.drawable.emoji_places_57655);
        emojiMap.put("&#27914;", R.drawable.emoji_places_127914);
        emojiMap.put("&#58643;", R.drawable.emoji_places_58643);
        emojiMap.put("&#58417;", R.drawable.emoji_places_58417);
        emojiMap.put("&#58144;", R.drawable.emoji_places_58144);
        emojiMap.put("&#57865;", R.drawable.emoji_places_57865);
        emojiMap.put("&#27917;", R.drawable.emoji_places_127917);
        emojiMap.put("&#58636;", R.drawable.emoji_places_58636);
        emojiMap.put("&#28656;", R.drawable.emoji_places_128656);
        emojiMap.put("&#57680;", R.drawable.emoji_places_57680);
        emojiMap.put("&#57402;", R.drawable.emoji_places_57402);
        emojiMap.put("&#28205;", R.drawable.emoji_places_128205);
        emojiMap.put("&#58637;", R.drawable.emoji_places_58637);
        emojiMap.put("&#28690;", R.drawable.emoji_places_128690);
        emojiMap.put("&#57637;", R.drawable.emoji_places_57637);
        emojiMap.put("&#27982;", R.drawable.emoji_places_127982);
        emojiMap.put("&#28681;", R.drawable.emoji_places_128681);
        emojiMap.put("&#58641;", R.drawable.emoji_places_58641);
    }

    /**
     * The private constructor prevents instantiation, and no member of the class uses instance
     * state.
     */
    private EmojiUtil() {
    }

    /**
     * unescapeHtml turns "&#58389;" into a one-char string whose char value is 58389. Text without
     * entities comes back unchanged, and null returns null.
     */
    public static String getEmojiUnicode(String characterEntity) {
        // Round trip: getEmojiCharacterEntity(getEmojiUnicode("&#58389;")) gives "&#58389;" again.
        // That is how a stored key and a char already in text end up at the same map entry.
        return StringEscapeUtils.unescapeHtml(characterEntity);
    }

    /**
     * For a single char this is the inverse of getEmojiUnicode: a char of value 58389 becomes
     * "&#58389;". Printable ASCII passes through unchanged, except for the HTML-special characters
     * such as "<", ">", "&" and the double quote.
     */
    public static String getEmojiCharacterEntity(String characterUnicode) {
        // Both span methods depend on this output to build map keys. isCharacterEmoji has already
        // removed printable ASCII, and a char written as a named entity finds no key. Either way
        // the lookup misses, and the char stays as text instead of becoming an image.
        return StringEscapeUtils.escapeHtml(characterUnicode);
    }

    /**
     * Returns the resource id registered for the entity, or 0 when the entity is not a key. A null
     * entity also gives 0, because HashMap.get accepts null and returns null for it. Android
     * treats 0 as no resource, so callers can test the result against 0 before using it.
     */
    public static int getEmojiResourceId(Context context, String characterEntity) {
        // The boxed value starts at 0, so the return can unbox it without a null check. Unboxing a
        // null Integer would throw NullPointerException, and the presence test below prevents
        // exactly that.
        Integer emojiResourceId = 0;
        // Unknown entities keep the default of 0
        if (emojiMap.get(characterEntity) != null) {
            // This is a second lookup of the same key; the first only tested for presence. The map
            // is not changed after initialization, so both lookups see the same value.
            emojiResourceId = emojiMap.get(characterEntity);
        }

        // Example: "&#58389;" gives the id of R.drawable.emoji_person_58389, while "&#1;" has no
        // entry and gives 0.
        return emojiResourceId;
    }

    /**
     * Loads the drawable for an entity and sizes it for inline use. Returns null when the entity
     * has no entry, which is why both span methods check for null before building a span. The
     * context is used only when the entity is found. A null context therefore passes silently for
     * unknown entities and throws NullPointerException for known ones.
     */
    public static Drawable getEmojiDrawable(Context context, String characterEntity) {
        Drawable emoji = null;
        // One lookup serves as both the presence test and the value; null means the entity is not
        // in the table.
        Integer emojiResourceId = emojiMap.get(characterEntity);
        if (emojiResourceId != null) {
            // Resources come from the caller's context, so the drawable is resolved against that
            // context's configuration, such as screen density.
            Resources res = context.getResources();
            emoji = res.getDrawable(emojiResourceId);
            // ImageSpan measures and draws using the drawable's bounds, so the bounds must be set
            // before the span is created, or the image takes up no space. Width and height are
            // each multiplied by 3 and then divided by 4 in integer arithmetic: 64 by 64 becomes
            // 48 by 48, and 30 becomes 90 / 4 = 22. Multiplying first keeps precision that
            // dividing first would lose (30 / 4 * 3 = 21). A drawable with no intrinsic size
            // reports -1, which gives -3 / 4 = 0 and so empty bounds.
            emoji.setBounds(0, 0, (emoji.getIntrinsicWidth() * 3) / 4, (emoji.getIntrinsicHeight() * 3) / 4);
        }
        // Either null, or a drawable whose bounds are already set for an ImageSpan.
        return emoji;
    }

    /**
     * Returns a new SpannableString with the same characters as text, plus an ImageSpan over each
     * char whose entity has a map entry. Other chars stay as text. A null input returns null, and
     * an empty input returns an empty SpannableString because the loop body never runs. When text
     * is Spanned, the SpannableString constructor copies its existing spans, and the new image
     * spans are added next to them. The input object itself is not modified.
     */
    public static SpannableString getSpannableEmojiText(Context context, CharSequence text) {
        SpannableString span;
        if (text == null) {
            span = null;
        } else {

            // Spans are attached to this copy, so text keeps its own state and callers get a
            // separate object to display.
            span = new SpannableString(text);

            // The counter is 1-based, and idx - 1 is used for both the char and the span start, so
            // every index from 0 to length - 1 is visited exactly once. For length 3, the chars at
            // 0, 1 and 2 are read, and the spans, if any, cover [0,1), [1,2) and [2,3).
            for (int idx = 1; idx <= text.length(); idx++) {
                // Each UTF-16 char is tested on its own. A character stored as two chars goes
                // through two separate lookups, one for each char, never as one combined entity.
                String character = String.valueOf(text.charAt(idx - 1));

                // This cheap pre-check skips escaping and the map lookup for printable ASCII,
                // which can never match a numeric key. Chars that pass it can still miss the map,
                // so the null check below is still needed.
                if (isCharacterEmoji(character)) {
                    // escapeHtml writes a char of value 58389 as "&#58389;", the same form the map
                    // keys use. Characters that escapeHtml writes as named entities, such as "é"
                    // as "&eacute;", never match, so they stay as plain text.
                    Drawable emoji = getEmojiDrawable(context, getEmojiCharacterEntity(character));
                    // Null means the char's entity has no table entry, so the char is left as
                    // plain text with no span.
                    if (emoji != null) {
                        // ALIGN_BOTTOM lines up the bottom of the image with the bottom of the
                        // line, not with the text baseline.
                        ImageSpan imageSpan = new ImageSpan(emoji, ImageSpan.ALIGN_BOTTOM);
                        // The span covers exactly one char. The image is drawn in place of that
                        // char, but the char itself stays in the string, so length() and
                        // toString() still report the original text.
                        span.setSpan(imageSpan, idx - 1, idx, Spanned.SPAN_INTERMEDIATE);
                    }
                }
            }
        }
        // Null only when text was null; otherwise a new object, even if no image span was added.
        return span;
    }

    /**
     * Adds image spans in place to an existing Editable over [start, start + count) and leaves
     * chars outside that range untouched. It requires start >= 0 and start + count <=
     * text.length(); otherwise charAt throws IndexOutOfBoundsException partway through, after the
     * spans for earlier indexes have already been set. A count of 0 or less does nothing. Existing
     * spans are not removed, so calling it twice on the same range gives each matching char a
     * second ImageSpan.
     */
    public static void setSpannableEmojiText(Context context, Editable text, int start, int count) {
        // This is an exclusive end index. For start 5 and count 2 it is 7, so the loop visits idx
        // 5 and 6.
        int length = start + count;
        for (int idx = start; idx < length; idx++) {
            // As in getSpannableEmojiText, each UTF-16 char is handled alone, and indexes are
            // positions in the Editable as it is when the call is made.
            String character = String.valueOf(text.charAt(idx));

            if (isCharacterEmoji(character)) {
                // Escapes with StringEscapeUtils directly rather than through
                // getEmojiCharacterEntity. It is the same call, so it builds the same key as
                // getSpannableEmojiText.
                Drawable emoji = getEmojiDrawable(context, StringEscapeUtils.escapeHtml(character));
                // Chars that pass isCharacterEmoji but have no map entry, such as accented letters
                // or a newline, give null here and stay unspanned.
                if (emoji != null) {
                    // The span is set with SPAN_EXCLUSIVE_EXCLUSIVE, so text inserted just before
                    // or after the char does not extend the span, and the image stays on its
                    // single char as the user types.
                    ImageSpan imageSpan = new ImageSpan(emoji, ImageSpan.ALIGN_BOTTOM);
                    (text).setSpan(imageSpan, idx, idx + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

            }
        }
    }

    /**
     * True when the string is non-empty and contains at least one char outside printable ASCII (32
     * to 126). This test is broad: "é", a newline or a tab all count, not only chars with a map
     * entry. For a longer string, one such char is enough, so "abé" gives true.
     */
    public static boolean isCharacterEmoji(String character) {
        // The isNotEmpty guard is needed for null, since isAsciiPrintable(null) returns false and
        // would otherwise make null count as emoji. For "" isAsciiPrintable returns true, so the
        // result is false either way.
        return StringUtils.isNotEmpty(character) && !StringUtils.isAsciiPrintable(character);
    }

    /**
     * Counts chars that pass isCharacterEmoji, meaning every UTF-16 char outside printable ASCII,
     * whether or not emojiMap has an entry for it. "hi\n" gives 1, and "a" followed by "é" and a
     * char of value 58389 gives 2. A character stored as two chars adds 2. An empty message gives
     * 0, and a null message throws NullPointerException at message.length().
     */
    public static int getEmojiCount(String message) {
        int result = 0;
        for (int index = 0; index < message.length(); index++) {
            // Each char is wrapped in a one-char string so it can reuse the same test the span
            // methods apply before their lookups.
            if (isCharacterEmoji(String.valueOf(message.charAt(index))))
                result++;
        }

        // The total is at most message.length(), and reaches it only when no char of the message
        // is printable ASCII.
        return result;
    }
}
