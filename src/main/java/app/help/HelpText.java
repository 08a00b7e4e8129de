/*
 * Builds the localized HTML fragments of the help screen. Each method returns either a snippet or
 * an empty string, chosen by the locale checks in Localizer and the flags in AppFlags.
 */
package app.help;

import app.localization.Localizer;

import config.AppFlags;

import geometry.DebugFlags;

import yo.core.options.AppPreferences;

import strings.StringUtils;

public final class HelpText {
    public final String getInfoText() {
        String result = AppFlags.INSTANCE.getBaseText();
        // In debug mode the client id is appended after a line break, passed through
        // StringUtils.normalize.
        return DebugFlags.enabled ? result + StringUtils.normalize("           \n                <br/>cid=" + AppPreferences.getClientId() + "\n                ") : result;
    }

    public final String getFacebookLink() {
        // Empty for the China locale; otherwise a follow link with a trailing line break.
        return !Localizer.isChina() ? "Follow the project: <a href=\"http://facebook.com/skyview\" target=\"_blank\">facebook.com/skyview</a><br/>\n" : "";
    }

    public final String getForumLink() {
        // Needs both the forum flag and the Russian locale; otherwise it returns an empty string.
        return AppFlags.INSTANCE.isForumEnabled() && Localizer.isRussian() ? "Задайте нам вопрос или сообщите о проблеме.\n    <a href=\"http://4pda.to/forum/index.php?showtopic=566120\" target=\"_blank\">Погода SkyView на 4PDA</a><br/>\n    <br/>\n    " : "";
    }

    public final String getMadeInText() {
        return Localizer.isRussian() ? "Сделано в России, с любовью." : "Made in Russia with Love.";
    }
}
