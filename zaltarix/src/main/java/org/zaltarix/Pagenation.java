/*
 * Keeps a page number, a page count, a page size and the rows of that page, each final and set
 * once by the constructor.
 */
package org.zaltarix;

/**
 * One page of a row set.
 */
public class Pagenation<T> {
    private final int mPage;
    private final int mPageCount;
    private final int mPageSize;
    private final MemoryDataSet<T> mData;

    public Pagenation(int page, int pageCount, int pageSize, MemoryDataSet<T> data) {
        mPage = page;
        mPageCount = pageCount;
        mPageSize = pageSize;
        mData = data;
    }
}
