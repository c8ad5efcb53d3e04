package com.lannevik;

/**
 * @see 下载内容需要实现的接口
 */
public interface LoadContentInterface {

	/**
	 * @see 下载文件的大小
	 * @param length 文件的大小
	 */
	public void contentLength(long length);

	/**
	 * @see 下载文件的进度
	 * @param percentage 进度的百分比
	 * @param complete 下载完成的字节数
	 */
	public void loadingContentProgress(long percentage, long complete);

	/**
	 * @see 最终任务完成时系统返回的结果
	 * @param result
	 */
	public void resultTask(String result);

}
