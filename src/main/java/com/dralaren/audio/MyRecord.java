/*
 * Records microphone audio into a new AAC file named after the current time. The constructor calls
 * initMediaRecord, which sets up and prepares the MediaRecorder. After that, startRecord and
 * stopRecord only begin and end capture, and stopRecord also releases the recorder.
 */
package com.dralaren.audio;

import android.media.MediaRecorder;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MyRecord {
	private static final String	TAG	= "MyRecord";
	private String RecordFilePath = "";//录制后存放的文件
	private MediaRecorder mediaRecorder ;//声音录制
	public MyRecord(String filePath) 
	{
		initMediaRecord(filePath);
	}
	/**
	 * 初始化录制器
	 */
	public void initMediaRecord(String filePath) 
	{
		   File filefolder = new File(filePath);  
	        if (!filefolder.exists()) {  
	            filefolder.mkdir();  
	        }  
	        // The name follows the pattern yyyyMMdd_HHmmss plus .aac, so two recorders prepared
	        // within the same second in the same folder get the same path.
	        File mAudioFile = new File(filefolder.getAbsolutePath() + "/" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date(System.currentTimeMillis()))+".aac");
			
  
	         mediaRecorder = new MediaRecorder();  
	        //音频源需要在setOutputFormat之前设置  
	        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);  
	        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);  
	        // MediaRecorder needs the encoder set after the output format, and the output file set
	        // before prepare.
	        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);  
	        //设置采样率  
	        mediaRecorder.setAudioSamplingRate(8000);  
	        //设置比特率  
	        mediaRecorder.setAudioEncodingBitRate(16000);  
	        //单通道（如果要双通，改为2）  
	        mediaRecorder.setAudioChannels(1);  
	        //设置输出文件名  
	        mediaRecorder.setOutputFile(mAudioFile.getAbsolutePath());
	        
	        // A failure here releases the recorder and is thrown on to the caller.
	        try 
	        {
	            // createNewFile throws IOException when the folder is missing, for example because
	            // mkdir creates only the last level, so that case also ends in the catch below.
	            mAudioFile.createNewFile();  
			    mediaRecorder.prepare();
			    Log.i(TAG, "录制准备好了..."+mAudioFile.getAbsolutePath());
			} catch (IOException e) {
	            Log.e(TAG, "创建文件失败"+mAudioFile.getAbsolutePath());  
				e.printStackTrace();
				mediaRecorder.release();
				throw new IllegalStateException("录音准备失败", e);
			}  
	        // This line is reached only after prepare succeeds, so a stored path always belongs to
	        // a prepared recorder.
	        RecordFilePath =mAudioFile.getAbsolutePath();
	}
	/**
	 * 开始录制
	 * 
	 */
	public void startRecord() 
	{
		mediaRecorder.start();
	}
	/**
	 * 停止录制
	 */
	public void stopRecord()
	{
		if(mediaRecorder!=null)
		{
			try {
				mediaRecorder.stop();
			} finally {
				mediaRecorder.release();
				mediaRecorder=null;
			}
		}
	}
	/**
	 * 返回录制后存放的文件
	 * @return
	 */
	public String getRecordFilePath()
	{
		return RecordFilePath;
	}
}
