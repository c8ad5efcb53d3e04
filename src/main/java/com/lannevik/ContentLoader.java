/*
 * Downloads one file at a time on a background thread and resumes interrupted downloads from a
 * record kept beside the target file. startDownload checks the input and sets loading, then starts
 * LoadTaskRunnable, which calls download. download asks the server's S03 service about the url,
 * sending the MD5 of any local copy. When the server answers LOAD00, downloadFile fetches the file
 * from the server's tempFile path into the target with RandomAccessFile, reports progress, and
 * stops early when paused is set. An incomplete transfer leaves a targetPath+".temp" record
 * holding the url, the size and the bytes done; every outcome reaches the caller as a
 * {"code","data"} JSON string through publishResult.
 */
package com.lannevik;

import android.content.Context;

import com.lannevik.android.core.util.DownloadInfo;
import com.lannevik.android.core.util.MD5FileUtil;
import com.lannevik.android.core.util.StringUtil;
import com.lannevik.android.core.util.http.HttpUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 文件下载任务，中断时记录进度以便续传
 */
public final class ContentLoader {
    /**
     * The single shared loader, created on first use by getInstance; STApp.pauseTask reads this
     * field directly and does nothing while it is still null.
     */
    static ContentLoader instance = null;
    /**
     * Set by STApp.loadContent only when a non-null listener is given, so an earlier listener
     * stays attached otherwise; every callback checks it for null first.
     */
    LoadContentInterface contentListener;
    /**
     * Stored by startDownload before the thread starts; LoadTaskRunnable passes it to download,
     * and downloadFile writes it into the resume record that download later compares against.
     */
    String url;
    String localPath;
    /**
     * Volatile because pauseTask sets it on the caller's thread while the download loop reads it;
     * LoadTaskRunnable clears it at the start of every run.
     */
    volatile boolean paused = false;
    private Context context;
    /**
     * True from startDownload until LoadTaskRunnable has finished download; while it is true, new
     * requests are refused with LOAD08.
     */
    volatile boolean loading = false;

    private ContentLoader() {
    }

    public static ContentLoader getInstance() {
        if (instance == null) {
            instance = new ContentLoader();
        }
        return instance;
    }

    /**
     * Results with no listener attached are dropped.
     */
    public final void publishResult(String result) {
        if (this.contentListener != null) {
            this.contentListener.resultTask(result);
        }
    }

    /**
     * Synchronized, and loading is set before the thread starts, so a second caller waiting on the
     * lock sees true and gets LOAD08 instead of starting a second thread; refusals are published
     * on the caller's thread.
     */
    public final synchronized void startDownload(String url, String localPath, Context context) {
        if (loading) {
            publishResult(buildStatusJson(LoadStatus.LOAD08));
            return;
        }
        // Needs a non-null context, a url that is non-empty and passes StringUtil.isValid, and a
        // non-empty localPath; otherwise LOAD04.
        boolean validInput = context != null && !(StringUtil.isEmpty(url).booleanValue() || !StringUtil.isValid(url)) && !StringUtil.isEmpty(localPath).booleanValue();
        if (validInput) {
            this.url = url;
            this.localPath = localPath;
            this.context = context;
            this.loading = true;
            new Thread(new LoadTaskRunnable(this)).start();
        } else {
            publishResult(buildStatusJson(LoadStatus.LOAD04));
        }
    }

    /**
     * Runs on the download thread and returns the final JSON result; the server address comes from
     * the context stored by startDownload, so it must not run before that.
     */
    public final String download(String url, String targetPath) {
    	long startTime = System.currentTimeMillis(); //获取当前时间   
        // 先向服务器查询下载信息，本地已有文件时附带文件的MD5
    	JSONObject root= null;
    	String result = null;
    	String ipPort = "http://"+RequestSender.getServerAddress(context)+"/";
    	String regUrl = ipPort+RequestSender.servicePath+"?code=S03";
		File rawFile = new File(targetPath);
		JSONObject sendBody = new JSONObject();
		try {
			sendBody.put("urlLoad", url);
			if(rawFile.exists()){
				String md5 = MD5FileUtil.computeFileMd5(targetPath);
				sendBody.put("md5", md5);
			}
			
			String strRes;
			try {
	            LogUtil.logDebug("下载大小请求",regUrl);
	            strRes = HttpUtil.post(regUrl, sendBody.toString(), false);
	            // An empty reply counts as a network failure, not a parse error.
	            if(StringUtil.isEmpty(strRes)){
	            	return RequestSender.netErrorResult();
	            }
	            JSONObject loadBody = new JSONObject(strRes);
	            // The reply's "data" field is itself a JSON string; parsing it again gives root,
	            // which must carry "code" and "data" and may carry "length".
	            root = new JSONObject(loadBody.getString("data"));
	        }catch (JSONException e){
	        	result = buildStatusJson(LoadStatus.LOAD06);
	        	return result;
	        }catch (ConnectException ex){
	        	ex.printStackTrace();
	        	return RequestSender.netErrorResult();
	        }catch(SocketException ex){
	        	ex.printStackTrace();
	        	return RequestSender.netErrorResult();
	        }catch (Exception e) {
	        	e.printStackTrace();
	        	return buildStatusJson(LoadStatus.LOAD99);
	        } 
            
            // Built before the code is checked, so a reply without "data" throws JSONException
            // here and ends as LOAD06 even when the code is not LOAD00.
            String dowURL = "http://"+RequestSender.getServerAddress(context)+"/tempFile/"+root.getString("data");
            LogUtil.logInfo("文件下载",strRes);
            // Any other code skips the download, and root is returned as it stands, so the
            // server's own code and message reach the caller.
            if (root.getString("code").equals("LOAD00")) {
                long head = 0L;
                DownloadInfo di = readTempInfo(targetPath);
                // A resume record is used only when its url equals the requested one; the download
                // then starts at the recorded byte count with the recorded size, and contentLength
                // is not reported.
                if ((di!=null)&&(di.getUrl().equals(url))){
                	head = di.getComplete();
                	result = downloadFile(dowURL, targetPath, 0L, head,di.fileSize);
                	return result;
                }
                // Without "length", strRes (the raw server reply) is returned and nothing is
                // downloaded.
                if (root.has("length")) {
                    // The length must parse as an int; text that is not a number, or a value above
                    // Integer.MAX_VALUE, throws NumberFormatException, and the outer catch turns
                    // that into LOAD99.
                    int contentLength = Integer.parseInt(root.getString("length"));
                    if (this.contentListener != null) {
                        this.contentListener.contentLength(contentLength);
                    }
                    strRes = downloadFile(dowURL, targetPath, 0L, 0L,contentLength);
                }
                return strRes;
            }
            return root.toString();
		} catch (JSONException e) {
			e.printStackTrace();
			result = buildStatusJson(LoadStatus.LOAD06);
			return result;
		}catch (Exception e) {
        	e.printStackTrace();
        	return buildStatusJson(LoadStatus.LOAD99);
        } finally {
            // The elapsed time is whole seconds, but LogUtil's methods are empty, so nothing is
            // written.
            long endTime = System.currentTimeMillis();
            long time = (endTime - startTime) / 1000;
			LogUtil.logInfo("下载实际时间", "执行时间 :  " + time + " " + "秒");
		}
    }

    /**
     * head is the byte offset to start writing at and length is the total file size; 0 means the
     * size is read from the server.
     */
    private String downloadFile(String url, String targetPath, long tmp, long head, long length) {
        // Counting starts at head, so progress and the resume record cover bytes from earlier runs
        // too.
        long complete = head;
        HttpURLConnection connection = null;
        RandomAccessFile raf = null;
        InputStream inputStream = null;
        String result;
        try {
            URL fileUrl = new URL(url);
            connection = (HttpURLConnection) fileUrl.openConnection();
            // Only a connect timeout of 10 seconds is set, so a stalled read waits for as long as
            // the platform default allows.
            connection.setConnectTimeout(10000);
            connection.setRequestMethod("GET");
            
            File localFile = new File(targetPath);
            if (length == 0) {
				// 另开连接读取长度，本连接连上前还要设置Range
				HttpURLConnection lengthConnection = (HttpURLConnection) fileUrl.openConnection();
				length = lengthConnection.getContentLength();
				lengthConnection.disconnect();
				LogUtil.logInfo("下载文件", "contentLength="+length);
			}
            try {
            	// Starting from zero throws away any old file. A resume whose file has vanished is
            	// reset to zero, so the record cannot point past the end of an empty file.
            	if (head == 0) {
					if (localFile.exists()) {
						localFile.delete();
						localFile.createNewFile();
					} 
				} else {
					if (!localFile.exists()) {
						localFile.createNewFile();
						head = 0;
						complete = 0;
					}
				}
				// Reached only when no file existed at all; the file is then sized to length up
				// front, e.g. 1000 bytes for a length of 1000. A file recreated just above keeps
				// size zero.
				if (!localFile.exists()) {
					localFile.createNewFile();
					RandomAccessFile rmf = new RandomAccessFile(targetPath, "rwd");
					rmf.setLength(length);
					rmf.close();
				}
				// The Range header must be set before getInputStream connects. For head 400 and
				// length 1000 the header is "bytes=400-1000".
				connection.setRequestProperty("Range",
						"bytes=" + head + "-" + length);
				// In "rwd" mode every write of file content goes to storage synchronously, so a
				// crash loses at most the chunk being written.
				raf = new RandomAccessFile(targetPath, "rwd");
				raf.seek(head);
			} catch (IOException e) {
				e.printStackTrace();
				result = buildStatusJson(LoadStatus.LOAD05); // 用于IO读取错误
				return result;
			} catch (Exception e) {
				e.printStackTrace();
				result = buildStatusJson(LoadStatus.LOAD99);
				return result;
			}
            inputStream = connection.getInputStream();
            byte[] buffer = new byte[4096];
            int count = 0;
            while ((count = inputStream.read(buffer)) != -1) {
                raf.write(buffer, 0, count);
                complete += count;
                // Percent of the total so far, rounded down by integer division: 2048 of 8192
                // bytes gives 25.
                int point = (int) Math.floor(complete * 100L / length);
                if (this.contentListener != null){
                	this.contentListener.loadingContentProgress(point, complete);               	
                }
                // Checked after the chunk has been written and counted, so the resume record
                // includes it.
                if (this.paused){
                	break;
                }
            }
            result = buildStatusJson(LoadStatus.LOAD00);
        } catch (Exception e) {
            e.printStackTrace();
            result = buildStatusJson(LoadStatus.LOAD99);
        } finally {
            try {
                if (inputStream != null){
                	inputStream.close();
                }
                if (raf != null){
                	raf.close();
                }
                if (connection != null){
                	connection.disconnect();
                }
                // A return inside this finally replaces whatever result the try produced. For
                // length 1000, a pause at 600 writes url, fileSize 1000 and complete 600, then
                // returns LOAD07; the next run for the same url resumes at 600.
                if(complete == length){
                	File tempFile = new File(targetPath+".temp");
                	if(tempFile.exists()){
                		tempFile.delete();
                	}
                }else{
                    // 未下载完整时记录进度，供下次续传
                    DownloadInfo di = new DownloadInfo();
                    di.setUrl(this.url);
                    di.fileSize=length;
                    di.setComplete(complete);
                    writeTempInfo(targetPath+".temp", di);
                    return buildStatusJson(LoadStatus.LOAD07);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Returns null when the record is missing or empty. A record that cannot be read or parsed is
     * deleted, so the next attempt downloads from the start.
     */
    private DownloadInfo readTempInfo(String file) {
    	String filePath = file+".temp";
    	File localFile = new File(filePath);
    	LogUtil.logInfo("读文件", "路径:"+localFile.getAbsolutePath());
    	if(localFile.exists()){
    		try {
                String filecontent = readFile(filePath);
                if (StringUtil.isEmpty(filecontent)) {
                    return null;
                }
                DownloadInfo di = DownloadInfo.fromJson(new JSONObject(filecontent));
                LogUtil.logInfo("读文件", "读取的内容:"+di.toJson());
                return di;
    	   } catch (Exception ex) {
               ex.printStackTrace();
               localFile.delete();
           }
    	}
    	return null;
    }

    /**
     * Replaces the whole record with info.toJson(); failures are only printed and are not reported
     * to the caller.
     */
    private static void writeTempInfo(String file, DownloadInfo info) {
        PrintWriter writer = null;
        try {
            File f = new File(file);
            if (!f.exists()) {
                f.createNewFile();
            }
            String contentString = info.toJson();
            LogUtil.logInfo("写入文件", f.getAbsolutePath()+"         "+contentString);
            writer = new PrintWriter(f);
            writer.write(contentString);
            writer.flush();
            writer.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads the whole file as UTF-8 in chunks of 1024 characters; returns null if the file is
     * missing or a read fails.
     */
    private static String readFile(String file) {
    	File localFile = new File(file);
    	if(!localFile.exists()){
    		return null;
    	}
        String result = null;
        try {
            FileInputStream fis = new FileInputStream(localFile);
            BufferedReader br = new BufferedReader(new InputStreamReader(fis, "UTF-8"));
            char[] buffer = new char[1024];
            StringBuilder sb = new StringBuilder();
            int charNumber;
            while ((charNumber = br.read(buffer)) > 0) {
                sb.append(new String(buffer, 0, charNumber));
            }
            br.close();
            result = sb.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Each status maps to a fixed JSON literal whose message matches the table in
     * STApp.loadContent; a status with no case of its own falls through to LOAD99.
     */
    private static String buildStatusJson(LoadStatus status) {
        String result = null;
        switch (status) {
            case LOAD00:
                result = "{\"code\":\"LOAD00\",\"data\":\"下载完成\"}";
                break;
            case LOAD01:
                result = "{\"code\":\"LOAD01\",\"data\":\"文件没有更新\"}";
                break;
            case LOAD02:
                result = "{\"code\":\"LOAD02\",\"data\":\"目标下载文件请求失败\"}";
                break;
            case LOAD03:
                result = "{\"code\":\"LOAD03\",\"data\":\"目标下载文件下载失败\"}";
                break;
            case LOAD04:
                result = "{\"code\":\"LOAD04\",\"data\":\"输入参数有误\"}";
                break;
            case LOAD05:
                result = "{\"code\":\"LOAD05\",\"data\":\"存储文件访问失败\"}";
                break;
            case LOAD06:
                result = "{\"code\":\"LOAD06\",\"data\":\"解析参数错误\"}";
                break;
            case LOAD07:
                result = "{\"code\":\"LOAD07\",\"data\":\"文件下载中断或异常断开\"}";
                break;
            case LOAD08:
                result = "{\"code\":\"LOAD08\",\"data\":\"当前有任务在下载中\"}";
                break;
            case LOAD99:
            default:
                result = "{\"code\":\"LOAD99\",\"data\":\"未知异常\"}";
        }
        return result;
    }
}
