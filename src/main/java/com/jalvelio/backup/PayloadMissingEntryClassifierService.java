/*
 * Decides, for one index item, which payload channels lack it, by testing the item id against each
 * channel's missing-entry query and collecting the matching channel ids. An empty set yields the
 * shared ALL_PRESENT result. Otherwise a Result carries the set, together with an
 * ItemMissingChangeEvent built from the index item, the scan item and that same set.
 * MissingIdentifier pairs a channel id with its query. The list is kept for the classifier's life,
 * so each query object is reused across every classify call.
 */
package com.jalvelio.backup;

import com.jalvelio.change.ItemMissingChangeEvent;
import com.jalvelio.common.RangeList;
import com.jalvelio.index.IndexItemCommonEntry;
import com.jalvelio.scan.ScanItem;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Takes a List of the {@link RangeList.Query} for the missingEntries
 * along with associated payload type ids.
 *
 */
public class PayloadMissingEntryClassifierService implements PayloadMissingEntryClassifier {
	/**
	 * Scanned in list order on every classify call; a channel id lands in the result set at most
	 * once because it is added to a set.
	 */
	private final List<MissingIdentifier> identifiers;
	
	public PayloadMissingEntryClassifierService(List<MissingIdentifier> identifiers) {
		this.identifiers = identifiers;
	}

	@Override
	public PayloadMissingEntryClassifier.Result classify(IndexItemCommonEntry indexItem, ScanItem scanItem) {
		Set<UUID> channelIds = Sets.newHashSet();
		for(MissingIdentifier identifier : identifiers) {
			if (identifier.missingEntries.contains(indexItem.getId())) {
				channelIds.add(identifier.channelId);
			}
		}
		
		if (channelIds.isEmpty()) {
			return PayloadMissingEntryClassifier.Result.ALL_PRESENT;
		} else {
			return new Result(
				channelIds, 
				new ItemMissingChangeEvent(
					indexItem,
					scanItem,
					channelIds));
		}
	}
	
	
	/**
	 * Built only when at least one channel is missing, which the constructor enforces, so
	 * isMissingFromAny can answer true without looking at the set.
	 */
	static class Result implements PayloadMissingEntryClassifier.Result {
		private final Set<UUID> payloadTypes;
		private final ItemMissingChangeEvent changeEvent;

		public Result(Set<UUID> payloadTypes, ItemMissingChangeEvent changeEvent) {
			this.payloadTypes = payloadTypes;
			this.changeEvent = changeEvent;
			Preconditions.checkArgument(!payloadTypes.isEmpty(), "payloadTypes empty");
		}

		/*
		 * (non-Javadoc)
		 * @see com.jalvelio.backup.PayloadMissingEntryClassifier.Result#isMissingFromPrimary()
		 */
		@Override
		public boolean isMissingFromPrimary() {
			// Primary means the storage platform id, so a set holding only the local copy id
			// answers false here.
			return payloadTypes.contains(PayloadTypeId.PLATFORM_ID);
		}

		/*
		 * (non-Javadoc)
		 * @see com.jalvelio.backup.PayloadMissingEntryClassifier.Result#isMissingFromAny()
		 */
		@Override
		public boolean isMissingFromAny() {
			return true;
		}

		/*
		 * (non-Javadoc)
		 * @see com.jalvelio.backup.PayloadMissingEntryClassifier.Result#getMissingChangeEvent()
		 */
		@Override
		public ItemMissingChangeEvent getMissingChangeEvent() {
			return changeEvent;
		}
	}

	
	public static class MissingIdentifier {
		private final UUID channelId;
		private final RangeList.Query missingEntries;
		
		public MissingIdentifier(UUID channelId, RangeList.Query missingEntries) {
			this.channelId = channelId;
			this.missingEntries = missingEntries;
		}
	}
}
