/*
 * Queues files for upload and sends them one at a time on a background thread. A client binds,
 * gets the service through MyBinder, calls init with the upload URL, credentials and size limit,
 * then calls addFile for each file. addFile appends to the shared list and starts a pass when none
 * is running. A pass walks the list from the start, uploading unmarked items and skipping marked
 * ones. The list and the isUpload flag are shared with the worker and read or changed under the
 * service's lock.
 */
package com.fentelix.safebox;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CloudService extends Service {
    private String url_upload,email,password;
    private int size_limit;
    /**
     * Created by init, so init must run before the first addFile.
     */
    private List<UploadFileInfo> list;
    private boolean isUpload=false;
    static class UploadFileInfo {
        UploadFileInfo(File file,int type,String md5) {
            this.file=file;
            this.type=type;
            // An empty md5 makes the constructor compute the hash from the file itself.
            if(md5.equals("")) {
                this.md5= Util.getFileMD5(file);
            }else {
                this.md5=md5;
            }
        }
        File file;
        int type;
        boolean isUpload=false;
        String md5;
    }
    @Override
    public IBinder onBind(Intent intent) {
        return new MyBinder();
    }
    public class MyBinder extends Binder {
        public CloudService getService() {
            return CloudService.this;
        }
    }
    @Override
    public void onCreate() {
        super.onCreate();
    }

    public synchronized void init(String url_upload,String email,String password,int size_limit) {
        this.url_upload=url_upload;
        this.email=email;
        this.password=password;
        this.size_limit=size_limit;
        list=new ArrayList<>();
    }

    /**
     * A new pass starts only when none is running. A running pass sees items appended before its
     * loop ends, because the loop rereads list.size() under the same lock.
     */
    public synchronized void addFile(File file, int type, String md5) {
        list.add(new UploadFileInfo(file, type, md5));
        Log.e("加入",file.getAbsolutePath());
        if(!isUpload) {
            upload();
        }
    }
    /**
     * Runs with the lock held, since addFile is its only caller here. An empty URL returns without
     * setting isUpload, so each later addFile tries again.
     */
    private void upload() {
        if(url_upload.equals("")) {
            Log.e("upload","URL_UPLOAD IS NULL");
            return;
        }
        isUpload=true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                for(int i=0;;i++) {
                    UploadFileInfo fileInfo;
                    synchronized (CloudService.this) {
                        if(i>=list.size()) {
                            isUpload=false;
                            break;
                        }
                        fileInfo=list.get(i);
                    }
                    // The upload runs outside the lock so addFile is not blocked while it runs.
                    // The item is marked done whatever the result, so a failed one is not retried
                    // by later passes.
                    if(!fileInfo.isUpload) {
                        Log.e("上传",fileInfo.file.getAbsolutePath());
                        Util.UploadErrInfo info = Util.uploadBackupFile(email,password,
                                fileInfo.file, url_upload,size_limit,fileInfo.type,fileInfo.md5,null);
                        Log.e("上传",info==null?"成功":info.toString());
                        fileInfo.isUpload=true;
                    }else {
                        Log.e("跳过",fileInfo.file.getAbsolutePath());
                    }
                }
            }
        }).start();
    }
}
