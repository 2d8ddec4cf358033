/*
 * Parses comma-separated "tag:guid" entries into an immutable list of ThirdPartyReparseIdMatcher.
 * Either side may be "*" for ALL; otherwise the tag is read as a number and the GUID by
 * GUID.decodeFromJava. parse builds a matcher for each side and joins them with and(). Malformed
 * entries are logged, and an entry whose joined matcher is NONE is left out of the list.
 */
package com.jalvelio.disk.win32;

import com.jalvelio.common.StringResource;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class ThirdPartyReparseMatcherListParser {
  private static final Logger LOGGER = LoggerFactory
      .getLogger(ThirdPartyReparseMatcherListParser.class);

  private final StringResource strRes;

  @Autowired
  ThirdPartyReparseMatcherListParser(final StringResource strRes) {
    this.strRes = strRes;
  }

  public List<BackupReparseDataSupport.ThirdPartyReparseIdMatcher> parse(
      final String matcherListText) {
    final List<String> matcherStringList = Splitter.on(",")
        .trimResults()
        .omitEmptyStrings()
        .splitToList(matcherListText);

    final ImmutableList.Builder<BackupReparseDataSupport.ThirdPartyReparseIdMatcher> matcherList = ImmutableList
        .builder();

    for (final String matcherString : matcherStringList) {
      // The parts are not trimmed, so spaces around the colon stay in the tag or GUID text and
      // reach the decoders.
      final List<String> parts = Splitter.on(':').splitToList(matcherString);

      // Exactly one colon is required: "0x1" and "0x1:a:b" are logged and skipped, while ":x"
      // passes here but has an empty tag, which Long.decode rejects.
      if (parts.size() != 2) {
        LOGGER.error(
            strRes.format("win32.could.not.parse.thirdparty.reparse.matcher.list.entry",
                matcherString));
        continue;
      }
      final String tagString = parts.get(0);
      final String guidString = parts.get(1);

      // Both sides are built before and() runs, so a bad tag and a bad GUID each get their own log
      // entry.
      final BackupReparseDataSupport.ThirdPartyReparseIdMatcher matcher =
          tagMatcher(tagString).and(guidMatcher(guidString));

      // The test is by identity, so only the NONE instance itself is left out.
      if (matcher != BackupReparseDataSupport.ThirdPartyReparseIdMatcher.NONE) {
        matcherList.add(matcher);
      }
    }
    return matcherList.build();
  }

  private BackupReparseDataSupport.ThirdPartyReparseIdMatcher tagMatcher(final String tagString) {
    if ("*".equals(tagString)) {
      return BackupReparseDataSupport.ThirdPartyReparseIdMatcher.ALL;
    }

    try {
      // Same decoding as the plain tag parser: "0xFFFFFFFF" decodes to 4294967295, and masking to
      // the low 32 bits casts it to -1.
      final long tagAsLong = Long.decode(tagString);
      final int tag = (int) (tagAsLong & 0xFFFFFFFFL);

      return BackupReparseDataSupport.ThirdPartyReparseIdMatcher.withTag(tag);

    } catch (final NumberFormatException ex) {
      LOGGER.error(strRes.format(
          "win32.could.not.parse.thirdparty.reparse.matcher.list.entry.tag",
          tagString,
          ex.getMessage()
      ), ex);
      return BackupReparseDataSupport.ThirdPartyReparseIdMatcher.NONE;
    }
  }

  private BackupReparseDataSupport.ThirdPartyReparseIdMatcher guidMatcher(final String guidString) {
    // A "*" GUID gives the same ALL constant as a "*" tag, so "*:*" joins ALL with ALL.
    if ("*".equals(guidString)) {
      return BackupReparseDataSupport.ThirdPartyReparseIdMatcher.ALL;
    }

    try {
      // Only GUIDFormatException is caught here; any other exception from the decoder propagates
      // out of parse.
      final GUID guid = GUID.decodeFromJava(guidString);

      return BackupReparseDataSupport.ThirdPartyReparseIdMatcher.withGuid(guid);
    } catch (final GUIDFormatException ex) {
      LOGGER.error(strRes.format(
          "win32.could.not.parse.thirdparty.reparse.matcher.list.entry.guid",
          guidString,
          ex.getMessage()
      ), ex);
      return BackupReparseDataSupport.ThirdPartyReparseIdMatcher.NONE;
    }
  }
}
