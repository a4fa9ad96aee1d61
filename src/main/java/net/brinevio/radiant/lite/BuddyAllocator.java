/*
 * Hands out power-of-two blocks, each encoded as (order << 24) | offset, and keeps released blocks
 * in one unsorted int list. allocate searches that list from the requested order up to maxOrder.
 * If nothing is found it takes a fresh max-order block, calling onGrow first, then splits the
 * block down and pushes each unused upper half back onto the list. free does the reverse, merging
 * a block with its buddy while the buddy is in the list and stopping at maxOrder. Offsets must
 * stay below 1 << 24 for the encoding to hold.
 */
package net.brinevio.radiant.lite;

import mojo.CacheUtils;
import mojo.Platform;

// Blocks are encoded as (order << 24) | offset.
public class BuddyAllocator {
	private int nextOffset;
	private int freeCount;
	private int[] freeBlocks;
	private int maxOrder;
	private int minOrder;

	public BuddyAllocator(int startAddress, int endAddress)
	{
		freeBlocks = new int[32];
		minOrder = log2RoundedUp(16);
		maxOrder = log2RoundedUp(4096);
	}

	/**
	 * Hook called with the index of the max-order block about to be created, before nextOffset is
	 * advanced.
	 */
	protected void onGrow(@SuppressWarnings("unused") int address)
	{
	}

	public final int allocate(int size)
	{
		int targetOrder = Math.max(log2RoundedUp(size), minOrder);

		int[] list = freeBlocks;
		int listCount = freeCount;

		int freeBlock = -1;
		// Each order triggers a linear scan of the whole list, so the cost grows with both the
		// number of orders and the number of free blocks.
		for (int order = targetOrder, max = maxOrder; order <= max; order++) {
			for (int i = 0, count = listCount; i < count; i++) {
				int block = list[i];
				if (order == (block >> 24)) {
					freeBlock = block;
					removeFreeBlock(i);
					break;
				}
			}
			if (freeBlock != -1) {
				break;
			}
		}

		if (freeBlock == -1) {
			onGrow(nextOffset);
			// Fresh blocks are laid end to end, one max-order size apart: with maxOrder 12,
			// nextOffset 2 gives offset 8192.
			freeBlock = (nextOffset * (1 << maxOrder)) | (maxOrder << 24);
			nextOffset++;
		}

		// Split down to the requested order, freeing each upper half
		if (targetOrder != (freeBlock >> 24)) {
			int offset = freeBlock & 0x00FFFFFF;
			// Example: asking for order 4 from an order-6 block at offset 0 pushes (5, 32) and (4,
			// 16), then returns (4 << 24) | 0.
			for (int currentOrder = freeBlock >> 24; currentOrder > targetOrder; ) {
				currentOrder--;
				int partnerOffset = offset + (1 << currentOrder);
				addFreeBlock(currentOrder, partnerOffset);
			}

			freeBlock = (targetOrder << 24) | offset;
		}

		return freeBlock;
	}

	private void addFreeBlock(int order, int offset)
	{
		// The list doubles when full; a full list of 32 grows to 64.
		if (freeCount == freeBlocks.length) {
			int[] newBlocks = new int[freeCount * 2];
			Platform.copy(freeBlocks, 0, newBlocks, 0, freeCount);
			freeBlocks = newBlocks;
		}

		int block = (order << 24) | offset;
		freeBlocks[freeCount++] = block;
	}

	private void removeFreeBlock(int blockIndex)
	{
		// Swap-remove: the last entry fills the hole, so list order is not kept and removal costs
		// O(1).
		freeBlocks[blockIndex] = freeBlocks[freeCount - 1];
		freeCount--;
	}

	public final void free(int freeBlock)
	{
		for( ; ; )
		{
			int blockOrder = freeBlock >> 24;
			int blockOffset = freeBlock & 0x00FFFFFF;

			// The buddy differs only in the order bit: order 4 at offset 16 has its partner at
			// offset 0. The order is included so that an exact encoded match is required.
			int partnerOffset = (blockOffset ^ (1 << blockOrder)) | (blockOrder << 24);

			int[] blocks = freeBlocks;
			int blockCount = freeCount;
			int blockIndex = -1;
			for (int i = 0, count = blockCount; i < count; i++) {
				if (blocks[i] == partnerOffset) {
					blockIndex = i;
					break;
				}
			}

			// Blocks at maxOrder are never merged, even if an adjacent one is free.
			if( blockIndex == -1 || blockOrder == maxOrder )
			{
				addFreeBlock(blockOrder, blockOffset);
				break;
			}
			else {
				// Merge with the free buddy and retry one order higher
				removeFreeBlock(blockIndex);
				// Clearing the order bit gives the merged block's start: (4, 16) plus (4, 0)
				// becomes (5, 0).
				freeBlock = ((blockOrder + 1) << 24) | (blockOffset & ~(1 << blockOrder));
			}
		}
	}

	/**
	 * For a power of two, the trailing-zero count is its base-2 logarithm, so 16 gives 4.
	 */
	private static int log2RoundedUp(int v) {
		return Integer.numberOfTrailingZeros(CacheUtils.nextPowerOfTwo(v));
	}
}
