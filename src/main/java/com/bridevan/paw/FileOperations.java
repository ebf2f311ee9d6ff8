/*
 * Carries out a service's file requests: creating folders, deleting entries, copying or moving
 * batches, renaming, and totalling sizes. Each path is handled either with java.io.File or, when
 * the volume is secondary and all-files access is missing, through Storage Access Framework
 * documents reached from a tree URI that the settings object maps to the storage root.
 * startTransfer parses the request lines and calls transferFiles. transferFiles takes the document
 * route through transferEntry, or the plain route through renameTo and copyOrMoveRecursive. All
 * methods share mutable state: the cancelled flag, which is checked between items and inside every
 * copy loop; the log of records for delivered items; the tree URIs; replaceMode; and the size
 * counters. Only resetCancel clears cancelled, so it must run before an operation that follows a
 * cancel.
 */
package com.bridevan.paw;

import androidx.documentfile.provider.DocumentFile;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;

public class FileOperations {
    /**
     * Used here only for getSAFMapUri, which maps a storage root path to a tree URI string; a null
     * or empty answer means no document access is on record for that root.
     */
    private Settings documentResolver = null;
    /**
     * Supplies the volume checks (secondary volume, same volume, the volume list), storage root
     * lookup, document URI building and document lookup that every storage-access branch in this
     * class relies on.
     */
    private StorageFileHelper storageHelper = null;
    /**
     * Serves as the Context for DocumentFile and the content resolver, and its secondSession
     * receives a notifyOperation call before each copy, move or delete starts.
     */
    private MyService service = null;
    /**
     * Public so another thread or caller can stop work. It is read between items and after every 4
     * KB chunk, and only resetCancel sets it back to false.
     */
    public boolean cancelled = false;
    /**
     * Newline-separated getFileInfo records, one for each item delivered by a transfer;
     * startTransfer empties it before each batch, so it reflects only the latest batch.
     */
    public String log = "";

    // SDK 30 이후부터는 MANAGE_ALL_FILES_ACCESS_PERMISSION 권한으로 읽기/쓰기가 가능
    private boolean hasAllFilesAccess = false;

    // 전체 파일 접근 권한이 없을 때 외장 볼륨 작업에 사용하는 SAF 트리 URI
    private Uri targetTreeUri = null;
    /**
     * Shared by transferFiles, createFolder and renameEntry. transferFiles assigns it only when
     * the map returns a non-empty string, so otherwise the value left by an earlier call stays in
     * place.
     */
    private Uri sourceTreeUri = null;
    /**
     * Status returned by the transfer, create and rename entry points. Zero means success and
     * every failure code is negative, so callers can test the sign of getCode().
     */
    public enum ResultCode {
        SUCCESS(0),                 //  0: 성공
        CANCELLED(-1),              // -1: 사용자 중지
        FAILED_NO_DISK_SPACE(-2),   // -2: 디스크 공간 부족
        FAILED_NO_PERMISSION(-3),   // -3: 읽기/쓰기 권한 문제로 실패
        FAILED_GENERAL(-4);         // -4: 기타 오류로 실패

        private final int code;
        ResultCode(int code) {
            this.code = code;
        }
        public int getCode() {
            return code;
        }
    }

    // 덮어쓰기 정책 설정값
    private TransferTask.ConflictChoice replaceMode = TransferTask.ConflictChoice.NONE;
    /**
     * fileCount, dirCount and totalSize are reset by getSizeInfo and then accumulated by it and by
     * countFiles; they are reported only in its reply string.
     */
    private int fileCount = 0;
    private int dirCount = 0;
    private long totalSize = 0;

    /**
     * Operation kinds that can be reported through getCode(). Of these, this class itself passes
     * only COPY, MOVE and DELETE to notifyOperation.
     */
    public enum OperationType {
        NONE(-1),
        NEW_FOLDER(0),
        DELETE(1),
        COPY(2),
        MOVE(3),
        RENAME(4),
        TRANSFER_MSS2MSA_FOLDER(5),
        TRANSFER_MSS2MSA_RTRAY(6),
        TRANSFER_MSA2MSS_FOLDER(7),
        TRANSFER_MSA2MSS_RTRAY(8),
        DETAILS(9);

        private final int code;
        OperationType(int code) {
            this.code = code;
        }
        public int getCode() {
            return code;
        }
    }

    /**
     * Stores the three collaborators without checking them. Both tree URIs start as null and are
     * filled in lazily by the operations that need document access.
     */
    public FileOperations(MyService service,Settings documentResolver, StorageFileHelper storageHelper){
        this.service=service;
        this.documentResolver =documentResolver;
        this.storageHelper = storageHelper;
    }
//<editor-fold defaultstate="collapsed" desc="common">
    private void appendFileInfo(File f) {
        // The first record goes in without a leading newline, so the log never starts with an
        // empty line. getFileInfo returns an empty string when attributes cannot be read, which
        // then adds an empty record.
        if (log.equals("")) {
            log = getFileInfo(f);
        }
        else {
            log += "\n" + getFileInfo(f);
        }
    }
    // 파일 전송 처리
    private ResultCode transferFiles(boolean isCopy, ArrayList<FileEntry> fileEntries, String targetPath){
        // Stays FAILED_GENERAL until an item finishes; it is returned as-is only when the
        // destination's storage root cannot be found.
        ResultCode result = ResultCode.FAILED_GENERAL;

        // A null list counts as nothing to do: SUCCESS, or CANCELLED if a stop was already
        // requested.
        if (fileEntries == null) return cancelled ? ResultCode.CANCELLED : ResultCode.SUCCESS;

        File destinationDir = new File(targetPath);
        // True when the destination lies on a secondary volume; combined with missing all-files
        // access, this selects the document-based branch below.
        boolean isEnableDestinationPath = storageHelper.volumes.isOnSecondaryVolume(destinationDir.getAbsolutePath());

        // 초기화
        this.replaceMode = TransferTask.ConflictChoice.NONE;

        // 권한 확인 처리
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // On Android 11 and later, lacking storage-manager access ends the call with
            // FAILED_NO_PERMISSION before anything is touched; with it, hasAllFilesAccess is true,
            // so the document branch is used only below Android 11.
            if (Environment.isExternalStorageManager()){
                hasAllFilesAccess = true;
            }
            else {
                return ResultCode.FAILED_NO_PERMISSION;
            }
        }
        else hasAllFilesAccess = false;

        // 부모 폴더에 대한 Document Node 캐시 처리 초기화
        storageHelper.clearParentCache();

        // Only the first entry is checked, so every entry in the batch is treated as sharing that
        // entry's source volume and storage root.
        boolean isVolumeRoot = storageHelper.volumes.isOnSecondaryVolume(fileEntries.get(0).path);
        if (hasAllFilesAccess == false && isVolumeRoot) {
            // Looks up the tree URI for the source's storage root; when the map has none,
            // sourceTreeUri is left as it was rather than cleared.
            String rootPath = storageHelper.getStorageRootFor(fileEntries.get(0).path);
            if (rootPath == null) return ResultCode.FAILED_GENERAL;

            String uriString = documentResolver.getSAFMapUri(rootPath);

            if (uriString != null && !uriString.isEmpty()) {
                sourceTreeUri = Uri.parse(uriString);
            }
        }

        // The destination must already exist as a directory; this check runs only after the source
        // tree URI has been set.
        if (!destinationDir.exists() || !destinationDir.isDirectory()) return cancelled ? ResultCode.CANCELLED : ResultCode.FAILED_GENERAL;

        // Document-based branch: the destination is on a secondary volume and no all-files access
        // was found.
        if (hasAllFilesAccess == false && isEnableDestinationPath) {
            String rootPath = storageHelper.getStorageRootFor(destinationDir.getAbsolutePath());
            if (rootPath == null) return result;

            String uriString = documentResolver.getSAFMapUri(rootPath);

            targetTreeUri = null;
            if (uriString != null && !uriString.isEmpty()) {
                targetTreeUri = Uri.parse(uriString);
            }

            // Without a granted tree for the destination root no document can be created, so the
            // whole batch fails with FAILED_NO_PERMISSION.
            if (targetTreeUri == null) return ResultCode.FAILED_NO_PERMISSION;

            String sourceRootTreeUri = storageHelper.getStorageRootFor(fileEntries.get(0).path);
            String destinationRootTreeUri = storageHelper.getStorageRootFor(destinationDir.getAbsolutePath());
            // Both storage roots must resolve; the destination root string is later passed to
            // transferEntry for resolving documents under the destination tree.
            if (sourceRootTreeUri == null || destinationRootTreeUri == null) return ResultCode.FAILED_NO_PERMISSION;

            // Document for the destination folder itself; same-volume moves use it as the new
            // parent in moveDocument.
            Uri targetUri = storageHelper.buildDocumentUri(targetTreeUri, destinationDir);
            DocumentFile targetDocumentNode = DocumentFile.fromTreeUri(this.service, targetUri);
            if (targetDocumentNode == null) return ResultCode.FAILED_NO_PERMISSION;

            // Root path string of the source (the same lookup as sourceRootTreeUri), which
            // transferEntry uses to resolve source documents when it removes moved originals.
            String sourceTree = storageHelper.getStorageRootFor(fileEntries.get(0).path);

            int fileEntriesCount = fileEntries.size();

            // 한 번 같은 폴더로 확인되면 이후 항목도 복사본 이름으로 처리
            boolean isDuplicateName = false;

            // Document created for the current file; it is cleared at the start of each item so
            // the finally block deletes only this item's partial output on failure.
            DocumentFile targetDocumentNodeChild = null;

            InputStream inputStream = null;
            OutputStream outputStream = null;

            for (int i = 0; i < fileEntriesCount; i++) {
                try {
                    if (cancelled) break;

                    targetDocumentNodeChild = null;
                    String sourceFilePath = fileEntries.get(i).path;
                    // The entry's hidden field is read as a directory marker; startTransfer sets
                    // it to true for any flag other than "-1". It decides only which copy-name
                    // style is used.
                    boolean bIsDirectory = fileEntries.get(i).hidden;

                    File sourceRead = new File(sourceFilePath);
                    String parentPath = sourceRead.getParent();
                    // This is a string comparison of absolute paths, so an item counts as a
                    // duplicate only when its parent directory is exactly the destination path.
                    if (parentPath.equals(destinationDir.getAbsolutePath())) {
                        isDuplicateName = true;
                    }
                    File targetFile = null;

                    if (isDuplicateName) {
                        // A move into the folder the item already sits in is skipped with
                        // continue; the source stays put and the item does not count as a failure.
                        if (isCopy == false) continue;
                        // Folder names get a suffix and no extension split: for "Photos" the loop
                        // tries "Photos-Copy(1)", then "Photos-Copy(2)", and so on until
                        // File.exists reports the name is free.
                        if (bIsDirectory) {
                            int nCopyindex = 0;

                            boolean bFileExists = false;

                            do {
                                nCopyindex++;

                                String newFileName = sourceRead.getName() + "-Copy(" + nCopyindex + ")";

                                targetFile = new File(destinationDir.getAbsolutePath(), newFileName);

                                if (targetFile.exists()) {
                                    bFileExists = true;
                                }
                                else{
                                    bFileExists = false;
                                }
                            }while (bFileExists == true);
                        }
                        else {
                            String fileName = sourceRead.getName();
                            // The extension starts at the last dot: "a.tar.gz" gives base "a.tar"
                            // and extension ".gz", so the first try is "a.tar-Copy(1).gz".
                            // Requiring lastDotIndex > 0 keeps a name like ".nomedia" whole, so it
                            // becomes ".nomedia-Copy(1)".
                            int lastDotIndex = fileName.lastIndexOf(".");
                            String fileBaseName = fileName;
                            String fileNameExtentsion = "";

                            if (lastDotIndex > 0) {
                                fileBaseName = fileName.substring(0, lastDotIndex);
                                fileNameExtentsion = sourceRead.getName().substring(lastDotIndex);
                            }

                            int nCopyindex = 0;

                            boolean bFileExists = false;

                            do {
                                nCopyindex++;

                                String newFileName = fileBaseName + "-Copy(" + nCopyindex + ")" + fileNameExtentsion;

                                targetFile = new File(destinationDir, newFileName);

                                if (targetFile.exists()) {
                                    bFileExists = true;
                                }
                                else{
                                    bFileExists = false;
                                }
                            }while (bFileExists == true);
                        }
                    }
                    else {
                        // For an item that is not a duplicate, the original name is kept; an
                        // existing file of that name is removed a few steps below before the new
                        // one is written.
                        targetFile = new File(destinationDir, sourceRead.getName());
                    }

                    // Anything that is not a regular file is handed to the recursive document
                    // transfer, which writes sourceRead into targetFile under the destination
                    // tree.
                    if (sourceRead.isFile() == false) {
                        // 디렉토리는 재귀호출로 전송
                        result = transferEntry(sourceRead, targetFile, this.service, sourceTreeUri, targetTreeUri, sourceTree, destinationRootTreeUri, isCopy);
                        // On success the target's record is logged and the loop moves on; any
                        // other result ends the batch at once, leaving earlier items transferred.
                        if (result == ResultCode.SUCCESS)
                        {
                            appendFileInfo(targetFile);
                            continue;
                        }
                        return result;
                    }

                    try {
                        // Builds the URI of the target path under the destination tree. A document
                        // already there is deleted so the new copy replaces it, unless a stop has
                        // been requested, which leaves the loop first.
                        Uri srcTreeUri = storageHelper.buildDocumentUri(targetTreeUri, targetFile);
                        DocumentFile fileTargetDocument = DocumentFile.fromTreeUri(this.service, srcTreeUri);
                        if (fileTargetDocument != null && fileTargetDocument.exists()) {
                            if (cancelled) {
                                break; // 사용자 중지
                            }

                            if (fileTargetDocument != null && fileTargetDocument.exists()) {
                                fileTargetDocument.delete();
                            }
                        }

                        // The replace policy is fixed to REPLACE_ALL here, so an existing target
                        // is replaced without asking.
                        replaceMode = TransferTask.ConflictChoice.REPLACE_ALL;
                        TransferTask.ConflictChoice choice = TransferTask.ConflictChoice.NONE;
                        if (isCopy == true) {
                            // Reports the source file and the destination folder (not the final
                            // file name) before any bytes move.
                            service.secondSession.notifyOperation(OperationType.COPY, sourceRead.getAbsolutePath(),destinationDir.getAbsolutePath());
                        }
                        else {
                            service.secondSession.notifyOperation(OperationType.MOVE, sourceRead.getAbsolutePath(),destinationDir.getAbsolutePath());
                        }

                        // 복사이거나 다른 볼륨이면 새 문서를 만들어 내용을 복사
                        if (isCopy ||
                            storageHelper.volumes.isSameVolume(sourceRead, targetFile) == false)
                        {
                            // Copies and cross-volume moves create a new document under the
                            // destination folder, with a MIME type taken from the target name,
                            // which may be a -Copy(n) name. The bytes are then copied in 4 KB
                            // chunks, checking for a stop before each write.
                            Uri targetTreeFileUri = storageHelper.buildDocumentUri(targetTreeUri, destinationDir);
                            Uri fileUri = DocumentsContract.createDocument(service.getContentResolver(), targetTreeFileUri, StorageFileHelper.getMimeType(targetFile), targetFile.getName());
                            targetDocumentNodeChild = DocumentFile.fromTreeUri(this.service, fileUri);

                            outputStream = this.service.getContentResolver().openOutputStream(targetDocumentNodeChild.getUri());
                            inputStream = new FileInputStream(sourceFilePath);
                            byte[] buffer = new byte[4096]; // 4KB buffer
                            int bytesRead;

                            while ((bytesRead = inputStream.read(buffer)) != -1) {
                                if (cancelled) {
                                    break; // 사용자 중지
                                }
                                outputStream.write(buffer, 0, bytesRead);
                            }

                            // A stop mid-copy leaves a partial document; because the result is
                            // then CANCELLED, the finally block below deletes it.
                            if (cancelled) {
                                result = ResultCode.CANCELLED;
                            }
                            else {
                                result = ResultCode.SUCCESS;
                            }
                        }
                        else {
                            try {
                                // A same-volume move asks the provider to move the source document
                                // from its parent to the destination folder, so no bytes are
                                // copied. Both URIs are built from the source tree.
                                Uri srcTransferUri = storageHelper.buildDocumentUri(sourceTreeUri, sourceRead);
                                Uri srcParentTransferUri = storageHelper.buildDocumentUri(sourceTreeUri, sourceRead.getParentFile());

                                if (srcTransferUri != null && srcParentTransferUri != null) {
                                    Uri trTransferUri = android.provider.DocumentsContract.moveDocument(this.service.getContentResolver(), srcTransferUri,
                                            srcParentTransferUri, targetDocumentNode.getUri());

                                    if (trTransferUri != null) {
                                        result = ResultCode.SUCCESS;
                                    }
                                    else {
                                        result = ResultCode.FAILED_GENERAL;
                                    }
                                }
                            } catch (Exception e) {
                                result = ResultCode.FAILED_GENERAL;
                            }

                            // The fallback looks up the source document by walking the tree and
                            // passes rootPath, the destination's storage root string computed
                            // above; the move is then retried from that document's actual parent.
                            if (result != ResultCode.SUCCESS) {
                                // 직접 이동이 실패하면 문서 객체를 찾아 다시 이동 시도
                                DocumentFile srcDocument = storageHelper.findSafDocument(this.service, sourceRead, sourceTreeUri, rootPath);
                                Uri trTransferUri = android.provider.DocumentsContract.moveDocument(this.service.getContentResolver(), srcDocument.getUri(),
                                        srcDocument.getParentFile().getUri(), targetDocumentNode.getUri());

                                if (trTransferUri != null) {
                                    result = ResultCode.SUCCESS;
                                }
                                else {
                                    result = ResultCode.FAILED_GENERAL;
                                }
                            }
                        }

                        // One-shot choices apply to a single file, so they are reset after each
                        // item and a later conflict starts from NONE again.
                        if (replaceMode == TransferTask.ConflictChoice.REPLACE_ONCE || replaceMode == TransferTask.ConflictChoice.NO_ONCE) {
                            replaceMode = TransferTask.ConflictChoice.NONE;
                        }
                    } catch (Exception e) {
                        // The free-space test runs before the cancel test, so a failure on a full
                        // volume reports FAILED_NO_DISK_SPACE even if a stop was also requested.
                        if (isOutOfSpace(targetFile)) {
                            // 디스크 공간 부족
                            result = ResultCode.FAILED_NO_DISK_SPACE;
                        }
                        else {
                            if (cancelled) {
                                result = ResultCode.CANCELLED;
                            }
                            else {
                                result = ResultCode.FAILED_GENERAL;
                            }
                        }
                    } finally {
                        if (inputStream != null) try { inputStream.close(); } catch (Exception ignored) {}
                        if (outputStream != null) try { outputStream.close(); } catch (Exception ignored) {}

                        // On success the media index is refreshed for the new file and its record
                        // is logged; on any other result, the document created for this item, if
                        // any, is removed.
                        if (result == ResultCode.SUCCESS) {
                            File finalFile = new File(targetFile.getAbsolutePath());
                            new MediaRefresher(service, finalFile, null);
                            appendFileInfo(finalFile);
                        } else {
                            try {
                                if (targetDocumentNodeChild != null && targetDocumentNodeChild.exists()) {
                                    // 실패시 삭제
                                    targetDocumentNodeChild.delete();
                                }
                            } catch (Exception ignored) {
                            }
                        }
                    }

                    // Originals are removed only after this item succeeded, and only for moves.
                    if (result == ResultCode.SUCCESS && !isCopy) {
                        try {
                            // 이동인 경우 원본 제거 처리
                            if (isVolumeRoot) {
                                // Inside this branch hasAllFilesAccess is false, so a source on a
                                // secondary volume is removed through its document. After a
                                // successful moveDocument that document no longer exists, so
                                // nothing is deleted.
                                if (hasAllFilesAccess) {
                                    sourceRead.delete();
                                }
                                else {
                                    // 전체 파일 접근 권한이 없으면 DocumentNode 도큐먼트 객체 삭제 처리 필요
                                    Uri srcTransferUri = storageHelper.buildDocumentUri(sourceTreeUri, sourceRead);
                                    DocumentFile srcDocumentNode = DocumentFile.fromTreeUri(this.service, srcTransferUri);
                                    if (srcDocumentNode.exists()) {
                                        srcDocumentNode.delete();
                                    }
                                }
                            }
                            else {
                                sourceRead.delete();
                            }

                            // Refreshes the media index for the old path so it drops the removed
                            // original; any exception during cleanup is ignored and does not
                            // change the result.
                            new MediaRefresher(service, sourceRead, null);
                        } catch (Exception ignored) {
                        }
                    }

                    // The first item that does not succeed ends the batch with its result; items
                    // already delivered are not rolled back.
                    if (result != ResultCode.SUCCESS) {
                        return result;
                    }
                }
                catch (Exception e) {
                    // Any other exception for an item reports CANCELLED if a stop was requested,
                    // otherwise FAILED_GENERAL.
                    return cancelled ? ResultCode.CANCELLED : ResultCode.FAILED_GENERAL;
                }
            }
        } else {
            // Plain java.io branch: all-files access is present, or the destination is not on a
            // secondary volume.
            int fileEntriesCount = fileEntries.size();

            for (int i = 0; i < fileEntriesCount; i++) {
                try {
                    // Here a pending stop returns CANCELLED before the next item; the document
                    // branch breaks out of the loop instead and gets the same result at the end.
                    if (cancelled) return ResultCode.CANCELLED;

                    // Reset for each item, so a same-volume file rename that fails leaves
                    // FAILED_GENERAL for that item.
                    result = ResultCode.FAILED_GENERAL;

                    String sourceFilePath = fileEntries.get(i).path;

                    // 파일 실제 전송 처리
                    File sourceRead = new File(sourceFilePath);

                    // Sources that no longer exist are skipped without an error.
                    if (sourceRead.exists() == false) continue;

                    // Unlike the document branch, the duplicate test here is recomputed for every
                    // entry.
                    boolean isDuplicateName = sourceRead.getParent().equals(destinationDir.getAbsolutePath());

                    File targetFile = null;

                    if (sourceRead.isFile() == false) {
                        String targetFolderPath = null;

                        if (isDuplicateName) {
                            // Moving a folder into its own parent is skipped, just like files.
                            if (!isCopy) continue;

                            int nCopyindex = 0;

                            boolean bFileExists = false;

                            File newFolder = null;

                            do {
                                nCopyindex++;

                                String newFileName = sourceRead.getName() + "-Copy(" + nCopyindex + ")";

                                newFolder = new File(destinationDir.getAbsolutePath(), newFileName);

                                if (newFolder.exists()) {
                                    bFileExists = true;
                                }
                                else{
                                    bFileExists = false;
                                }

                            }while (bFileExists == true);

                            // The copy folder is created here, so copyOrMoveRecursive finds it
                            // already existing and only fills it. mkdir does not create parents,
                            // but the destination directory was checked earlier.
                            boolean bResult = newFolder.mkdir();

                            if (bResult == false) {
                                if (isOutOfSpace(newFolder)) {
                                    // 디스크 공간 부족
                                    result = ResultCode.FAILED_NO_DISK_SPACE;
                                    return result;
                                }
                                result = ResultCode.FAILED_GENERAL;
                                return result;
                            }

                            targetFolderPath = newFolder.getName();
                        } else {
                            targetFolderPath = sourceRead.getName();
                        }

                        // An empty folder name would make the target the destination folder
                        // itself, so such an entry is skipped.
                        if (targetFolderPath.isEmpty()) continue;

                        // The new folder path is the destination path with "/" and the chosen name
                        // appended, for example "/sdcard/Dst" and "Photos-Copy(1)" give
                        // "/sdcard/Dst/Photos-Copy(1)".
                        String newDestinationPath = destinationDir.getAbsolutePath() + "/" + targetFolderPath;

                        File newDirectory = new File(newDestinationPath);

                        // 같은 볼륨 내 디렉토리 이동은 이름 변경으로 처리
                        if (isCopy == false && storageHelper.volumes.isSameVolume(sourceRead, newDirectory)) {
                            boolean isExists = newDirectory.exists();
                            if (isExists) {
                                try {
                                    newDirectory.delete();
                                } catch (Exception ignored) {
                                }
                            }
                            service.secondSession.notifyOperation(OperationType.MOVE, sourceRead.getAbsolutePath(), destinationDir.getAbsolutePath());
                            if (sourceRead.renameTo(newDirectory)) {
                                appendFileInfo(newDirectory);
                            }
                            else {
                                return ResultCode.FAILED_GENERAL;
                            }
                            continue;
                        }

                        // 디렉토리 복사/이동
                        result = copyOrMoveRecursive(isCopy, sourceRead, newDirectory);
                        if (result == ResultCode.SUCCESS) {
                            appendFileInfo(newDirectory);
                            if (isCopy == false) {
                                deleteRecursive(this.service, sourceRead, true);
                                // 원본이 MobileSync App 폴더이면 빈 폴더를 다시 만든다
                                if (sourceRead.getAbsolutePath().equals(Environment.getExternalStorageDirectory() + "/MobileSync App")) {
                                    try {
                                        if (sourceRead.mkdir() == false)
                                        {
                                            if (isOutOfSpace(destinationDir)) {
                                                // 디스크 공간 부족
                                                result = ResultCode.FAILED_NO_DISK_SPACE;
                                                return result;
                                            }
                                            result = ResultCode.FAILED_GENERAL;
                                            return result;
                                        }
                                    } catch (Exception ignored) {
                                    }
                                }
                            }
                        }
                        else {
                            return result;
                        }
                    }
                    else {
                        // Same naming scheme for files as in the document branch: a -Copy(n) name
                        // is chosen only for copies, and moves into the same folder are skipped.
                        if (isDuplicateName) {
                            if (!isCopy) continue;

                            String fileName = sourceRead.getName();
                            int lastDotIndex = fileName.lastIndexOf(".");
                            String fileBaseName = fileName;
                            String fileNameExtentsion = "";

                            if (lastDotIndex > 0) {
                                fileBaseName = fileName.substring(0, lastDotIndex);
                                fileNameExtentsion = sourceRead.getName().substring(lastDotIndex);
                            }

                            int nCopyindex = 0;

                            boolean bFileExists = false;

                            do {
                                nCopyindex++;

                                String newFileName = fileBaseName + "-Copy(" + nCopyindex + ")" + fileNameExtentsion;

                                targetFile = new File(destinationDir, newFileName);

                                if (targetFile.exists()) {
                                    bFileExists = true;
                                }
                                else{
                                    bFileExists = false;
                                }
                            }while (bFileExists == true);
                        }
                        else {
                            String fileName = sourceRead.getName();
                            targetFile = new File(destinationDir, fileName);
                        }

                        // When the target exists, the policy is set to REPLACE_ALL and a pending
                        // stop ends the loop before the existing file is deleted; the local choice
                        // is not read afterwards.
                        if (targetFile.exists()) {
                            replaceMode = TransferTask.ConflictChoice.REPLACE_ALL;
                            if (cancelled) break; // 사용자 중지
                            TransferTask.ConflictChoice choice = TransferTask.ConflictChoice.NONE;
                        }

                        // 기존 대상 파일 삭제
                        try {
                            // An existing target is deleted before writing, so a copy replaces a
                            // file of the same name, and any delete error is ignored.
                            if (targetFile.exists()) {
                                targetFile.delete();
                            }
                        } catch (Exception e) {
                        }

                        if (isCopy) {
                            // The input stream is opened before the inner try, so a source that
                            // cannot be opened throws to the per-item catch, and the outer finally
                            // closes it on every later path.
                            InputStream in = Files.newInputStream(sourceRead.toPath());

                            try {
                                // For an item that is not a duplicate, the target is rebuilt with
                                // the source name, which is the same path chosen above.
                                if (!isDuplicateName) {
                                    targetFile = new File(destinationDir, sourceRead.getName());
                                }

                                service.secondSession.notifyOperation(OperationType.COPY, sourceRead.getAbsolutePath(),destinationDir.getAbsolutePath());

                                // Log.e is used for progress tracing, so these messages appear at
                                // error level in logcat.
                                Log.e("FileOperManager","Copy from "+sourceRead.getAbsolutePath()+" to "+targetFile.getAbsolutePath());

                                OutputStream out = new FileOutputStream(targetFile);
                                try {
                                    byte[] buffer = new byte[4096];
                                    int length;
                                    // 파일 복사
                                    while ((length = in.read(buffer)) > 0) {
                                        if (cancelled) {
                                            break;
                                        }
                                        out.write(buffer, 0, length);
                                    }
                                    if (cancelled) {
                                        result = ResultCode.CANCELLED;
                                    } else {
                                        result = ResultCode.SUCCESS;

                                        appendFileInfo(targetFile);
                                    }
                                } catch (Exception e) {
                                    // Classifies the write failure: a full volume first, then a
                                    // requested stop, else FAILED_GENERAL.
                                    File targetFilecheck = targetFile;
                                    if (isOutOfSpace(targetFilecheck)) {
                                        // 디스크 공간 부족
                                        result = ResultCode.FAILED_NO_DISK_SPACE;
                                    }
                                    else {
                                        if (cancelled) {
                                            result = ResultCode.CANCELLED;
                                        }
                                        else {
                                            result = ResultCode.FAILED_GENERAL;
                                        }
                                    }
                                } finally {
                                    try {
                                        out.close();
                                    } catch (Exception ignored) {
                                    }
                                    // A failed or cancelled copy leaves no partial file behind;
                                    // the media refresh runs either way, so the index reflects
                                    // whatever remains.
                                    if (result != ResultCode.SUCCESS) {
                                        // 전송 작업 실패시 임시 파일 제거 처리
                                        try {
                                            if (targetFile.exists()) {
                                                targetFile.delete();
                                            }
                                        } catch (Exception ignored) {
                                        }
                                    }

                                    new MediaRefresher(service, targetFile, null);
                                }
                            } finally {
                                in.close();
                            }

                            // A failed copy ends the batch with that result.
                            if (result != ResultCode.SUCCESS) {
                                return result;
                            }
                        } else {
                            service.secondSession.notifyOperation(OperationType.MOVE, sourceRead.getAbsolutePath(),destinationDir.getAbsolutePath());
                            Log.e("FileOperManager","Move from "+sourceRead.getAbsolutePath()+" to "+targetFile.getAbsolutePath());
                            // 이동 처리
                            if (storageHelper.volumes.isSameVolume(sourceRead, targetFile)) {
                                if (sourceRead.renameTo(targetFile)) {
                                    result = ResultCode.SUCCESS;

                                    appendFileInfo(targetFile);
                                }
                            } else {
                                // Across volumes the move is a copy into a file with the original
                                // name, followed by deleting the source.
                                InputStream inputStream = new FileInputStream(sourceRead);
                                targetFile = new File(destinationDir, sourceRead.getName());

                                try {
                                    OutputStream outputStream = new java.io.FileOutputStream(targetFile);

                                    try {
                                        byte[] buffer = new byte[4096];
                                        int length;

                                        // 파일 Move
                                        while ((length = inputStream.read(buffer)) > 0) {
                                            if (cancelled) {
                                                break;
                                            }
                                            outputStream.write(buffer, 0, length);
                                        }

                                        if (cancelled) {
                                            result = ResultCode.CANCELLED;
                                        }
                                        else {
                                            result = ResultCode.SUCCESS;

                                            appendFileInfo(targetFile);
                                        }
                                    } catch (Exception e) {
                                        if (isOutOfSpace(targetFile)) {
                                            // 디스크 공간 부족
                                            result = ResultCode.FAILED_NO_DISK_SPACE;
                                        }
                                        else {
                                            if (cancelled) {
                                                result = ResultCode.CANCELLED;
                                            }
                                            else {
                                                result = ResultCode.FAILED_GENERAL;
                                            }
                                        }
                                    } finally {
                                        try {
                                            outputStream.close();
                                        } catch (Exception ignored) {
                                        }

                                        if (result != ResultCode.SUCCESS) {
                                            // 전송 작업 실패시 임시 파일 제거 처리
                                            try {
                                                if (targetFile.exists()) {
                                                    targetFile.delete();
                                                }
                                            } catch (Exception ignored) {
                                            }
                                        }

                                        new MediaRefresher(service, targetFile, null);
                                    }
                                } finally {
                                    inputStream.close();
                                }

                                // The source is deleted only after its copy has fully succeeded,
                                // so a failed move never loses the original.
                                if (result != ResultCode.SUCCESS) {
                                    return result;
                                }

                                // 원본 삭제
                                try {
                                    if (sourceRead.exists()) {
                                        sourceRead.delete();
                                    }
                                } catch (Exception e) {
                                }

                                new MediaRefresher(service, sourceRead, null);
                            }
                        }

                        // Clears one-shot replace choices so they do not carry over to the next
                        // item.
                        if (replaceMode == TransferTask.ConflictChoice.REPLACE_ONCE || replaceMode == TransferTask.ConflictChoice.NO_ONCE) {
                            replaceMode = TransferTask.ConflictChoice.NONE;
                        }
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                    return cancelled ? ResultCode.CANCELLED : ResultCode.FAILED_GENERAL;
                }
            }
        }

        // After the loop, the result depends only on the stop flag: even when every item finished,
        // a stop requested along the way reports CANCELLED.
        if (cancelled) {
            result = ResultCode.CANCELLED;
        }
        else {
            result = ResultCode.SUCCESS;
        }

        return result;
    }
    /**
     * Recursively copies or moves one file or folder into a storage-access destination tree.
     * Source and destination tree URIs, with their root path strings, are used to resolve
     * documents. It returns the first result that is not SUCCESS, and stream closing in the
     * finally block can throw IOException to the caller.
     */
    private ResultCode transferEntry(File source, File dest, Context context, Uri sourceTreeUri, Uri destTreeUri, String sourceTreeRootStr, String destTreeRootStr,  boolean isCopy) throws IOException {
        ResultCode result = ResultCode.FAILED_GENERAL;
        // 소스가 디렉토리인 경우
        if (source.isDirectory()) {
            // 대상 디렉토리가 존재하지 않으면 생성
            if (!dest.exists()) {
                // A missing destination folder is created as a child of its parent's document; if
                // that parent cannot be resolved, no folder is created here.
                DocumentFile node = storageHelper.resolveSafDocument(context, dest.getParentFile(), destTreeUri, destTreeRootStr);
                if (node != null) {
                    node.createDirectory(dest.getName());
                }
            }

            // 소스 디렉토리 내부의 모든 파일 및 하위 디렉토리를 대상 디렉토리로 전송
            File[] files = source.listFiles();
            // When listing returns null, for example for an unreadable folder, no children are
            // processed and the folder is treated as empty.
            if (files != null) {
                for (File file : files) {
                    if (cancelled) {
                        return ResultCode.CANCELLED; // 사용자 중지
                    }

                    // 재귀호출 처리
                    File destFile = new File(dest, file.getName());

                    // Children are handled depth-first in listing order, and the first failure
                    // unwinds the whole recursion with that result.
                    result = transferEntry(file, destFile, context, sourceTreeUri, destTreeUri, sourceTreeRootStr, destTreeRootStr, isCopy);
                    if (result != ResultCode.SUCCESS) {
                        return result;
                    }
                }
            }

            // For moves, the source folder is removed after its children. The document route
            // deletes it only when listFiles reports zero entries, and File.delete also removes
            // only empty directories, so folders with leftovers are kept.
            if (isCopy == false) {
                try {
                    boolean bSourceVolume = storageHelper.volumes.isOnSecondaryVolume(source.getAbsolutePath());
                    if (bSourceVolume) {
                        // 이동 완료 후 비어 있는 원본 디렉토리 삭제
                        DocumentFile sourceDirectoryDocument = storageHelper.resolveSafDocument(context, source, sourceTreeUri, sourceTreeRootStr);
                        if (sourceDirectoryDocument != null && sourceDirectoryDocument.exists()
                                && sourceDirectoryDocument.isDirectory() && sourceDirectoryDocument.listFiles().length == 0) {
                            sourceDirectoryDocument.delete();
                        }
                    }
                    else {
                        source.delete();
                    }
                } catch (Exception e) {
                }
            }

            // A folder reports SUCCESS once all its children succeeded, even if creating the
            // destination folder did not.
            result = ResultCode.SUCCESS;
        } else {
            // Resolves the destination parent folder's document; without it the file has nowhere
            // to go.
            DocumentFile targetDocument = storageHelper.resolveSafDocument(context, dest.getParentFile(), destTreeUri, destTreeRootStr);

            // TargetDocument null 이면 리턴
            if (targetDocument == null) {
                return ResultCode.FAILED_GENERAL;
            }

            // Builds the URI for the source path under the destination tree; if such a document
            // exists, a pending stop returns CANCELLED before any writing.
            Uri trUri = storageHelper.buildDocumentUri(destTreeUri, source);

            DocumentFile fileNode = DocumentFile.fromTreeUri(this.service, trUri);
            if (fileNode != null && fileNode.exists()) {
                if (cancelled) {
                    return ResultCode.CANCELLED; // 사용자 중지
                }
            }

            // The policy is fixed to REPLACE_ALL here, so the one-shot reset after the copy does
            // not fire.
            replaceMode = TransferTask.ConflictChoice.REPLACE_ALL;
            TransferTask.ConflictChoice choice = TransferTask.ConflictChoice.NONE;

            DocumentFile destinationFileDocument = null;
            InputStream inputStream = null;
            OutputStream outputStream = null;
            boolean isMovedDocument = false;

            try {
                if (isCopy == true) {
                    service.secondSession.notifyOperation(OperationType.COPY, source.getAbsolutePath(),dest.getAbsolutePath());
                }
                else {
                    service.secondSession.notifyOperation(OperationType.MOVE, source.getAbsolutePath(),dest.getAbsolutePath());
                }

                // A provider-side move is used only for moves whose source and destination are on
                // the same volume; copies and cross-volume moves create a new file and stream the
                // bytes.
                isMovedDocument = isCopy == false &&
                    storageHelper.volumes.isSameVolume(source, dest);

                if (isMovedDocument) {
                    // 같은 볼륨이면 문서 이동
                    Uri transferUri = storageHelper.buildDocumentUri(sourceTreeUri, source);
                    Uri transferParentUri = storageHelper.buildDocumentUri(sourceTreeUri, source.getParentFile());

                    Uri trTransferUri = android.provider.DocumentsContract.moveDocument(this.service.getContentResolver(), transferUri,
                        transferParentUri, targetDocument.getUri());

                    if (trTransferUri != null) {
                        result = ResultCode.SUCCESS;
                    }
                }
                else {
                    // 소스 파일을 대상 디렉토리로 복사
                    destinationFileDocument = targetDocument.createFile(StorageFileHelper.getMimeType(source), source.getName());

                    inputStream = new FileInputStream(source);
                    outputStream = context.getContentResolver().openOutputStream(destinationFileDocument.getUri());
                    byte[] buffer = new byte[4096]; // 4KB buffer
                    int bytesRead;

                    while ((bytesRead = inputStream.read(buffer)) > 0) {
                        if (cancelled) {
                            break;
                        }
                        outputStream.write(buffer, 0, bytesRead);
                    }

                    if (cancelled) {
                        result = ResultCode.CANCELLED;
                    }
                    else {
                        result = ResultCode.SUCCESS;
                    }
                }
            } catch (Exception e) {
                // Classifies the failure against dest: a full volume first, then a requested stop,
                // else FAILED_GENERAL.
                File targetFilecheck = dest;
                if (isOutOfSpace(targetFilecheck)) {
                    // 디스크 공간 부족
                    result = ResultCode.FAILED_NO_DISK_SPACE;
                }
                else {
                    if (cancelled) {
                        result = ResultCode.CANCELLED;
                    }
                    else {
                        result = ResultCode.FAILED_GENERAL;
                    }
                }
            } finally {
                if (inputStream != null) inputStream.close();
                if (outputStream != null) outputStream.close();

                // The media refresh runs for the destination path whatever the outcome.
                new MediaRefresher(service, dest, null);

                // On failure, only the partially written new document is removed; on a successful
                // move, the original is removed, but a provider-moved document needs no delete.
                if (result != ResultCode.SUCCESS) {
                    if (destinationFileDocument != null && destinationFileDocument.exists()) {
                        // 실패시 삭제
                        destinationFileDocument.delete();
                    }
                }
                else if (isCopy == false) {
                    // A source on a secondary volume is deleted through its document under the
                    // source tree; any other source is deleted with File.delete.
                    boolean bSourceVolume = storageHelper.volumes.isOnSecondaryVolume(source.getAbsolutePath());
                    if (bSourceVolume) {
                        if (isMovedDocument == false) {
                            // 복사 완료 후 원본 파일 삭제
                            Uri sourceUri = storageHelper.buildDocumentUri(sourceTreeUri, source);
                            DocumentFile sourceFileNode = DocumentFile.fromTreeUri(this.service, sourceUri);
                            if (sourceFileNode != null && sourceFileNode.exists()) {
                                sourceFileNode.delete();
                            }
                        }
                    }
                    else {
                        source.delete();
                    }
                }
            }

            // A file that fails returns its result at once, so the caller's loop stops.
            if (result != ResultCode.SUCCESS) {
                return result;
            }

            if (replaceMode == TransferTask.ConflictChoice.REPLACE_ONCE || replaceMode == TransferTask.ConflictChoice.NO_ONCE) {
                replaceMode = TransferTask.ConflictChoice.NONE;
            }
        }
        
        // Every path that reaches here succeeded, so both the folder case and the file case end
        // with SUCCESS.
        result = ResultCode.SUCCESS;

        return result;
    }
    /**
     * Builds a "name|isDir|size|created|modified|hidden" record, with times in whole seconds and
     * size 0 for folders. For example, a visible 1200-byte file "a.txt" created at 5000 ms and
     * modified at 9000 ms gives "a.txt|0|1200|5|9|0". On any error it returns an empty string.
     */
    private String getFileInfo(File file){
        String result="";
        try {
            BasicFileAttributes attr = Files.readAttributes(file.toPath(), BasicFileAttributes.class);
            long modified = attr.lastModifiedTime().toMillis()/1000;
            long created = attr.creationTime().toMillis()/1000;

            if(file.isDirectory()) {
                result=file.getName()+"|1|0|"+created+"|"+modified+"|"+(file.isHidden()?"1":"0");
            }
            else {
                result=file.getName()+"|0|"+file.length()+"|"+created+"|"+modified+"|"+(file.isHidden()?"1":"0");
            }
        }
        catch (Exception ignored) {

        }
        return result;
    }
    /**
     * Recursive java.io copy or move of a file or folder to destinationFile. A notification is
     * sent at each level before the work. It returns the first result that is not SUCCESS, and
     * IOException from opening or closing streams propagates to the caller.
     */
    private ResultCode copyOrMoveRecursive(boolean isCopy, File sourceFile, File destinationFile) throws IOException {
        ResultCode result = ResultCode.FAILED_GENERAL;

        if (isCopy == true) {
            service.secondSession.notifyOperation(OperationType.COPY, sourceFile.getAbsolutePath(),destinationFile.getAbsolutePath());
        }
        else {
            service.secondSession.notifyOperation(OperationType.MOVE, sourceFile.getAbsolutePath(),destinationFile.getAbsolutePath());
        }

        Log.e("FileOperManager","Copy directory "+sourceFile.getAbsolutePath()+" to "+destinationFile.getAbsolutePath());
        // This local shadows the field; because it starts as REPLACE_ALL, the copy condition below
        // holds for every file and the field is not changed.
        TransferTask.ConflictChoice replaceMode = TransferTask.ConflictChoice.REPLACE_ALL;

        // 디렉토리 체크
        if (sourceFile.isDirectory()) {
            // 대상 디렉토리가 없으면 먼저 생성
            if (destinationFile.exists()) {
                // An existing destination folder is reused, so its contents are merged with the
                // source's.
                result = ResultCode.SUCCESS;
            }
            else {
                // mkdir creates only the last path element; when it fails, a zero-space volume
                // gives FAILED_NO_DISK_SPACE and anything else gives FAILED_GENERAL.
                boolean bResult = destinationFile.mkdir();

                if (bResult == false) {
                    if (isOutOfSpace(destinationFile)) {
                        // 디스크 공간 부족
                        return ResultCode.FAILED_NO_DISK_SPACE;
                    }
                    return result;
                }

                result = ResultCode.SUCCESS;
            }

            // 하위 항목에 대해서 재귀호출
            for (File file : sourceFile.listFiles()) {
                if (cancelled) {
                    return ResultCode.CANCELLED; // 사용자 중지
                }

                result = copyOrMoveRecursive(isCopy, file, new File(destinationFile, file.getName()));
                if (result != ResultCode.SUCCESS) {
                    return result;
                }
            }

            // Runs only after every child succeeded, which for moves have already removed their
            // own source files.
            if (!isCopy) {
                // 디렉토리 move인경우 원본 디렉토리 정리
                storageHelper.clearDirectory(sourceFile, true);
            }
        }
        else {
            boolean isExistedTargetFile = false;

            // A stop requested while a target already exists returns CANCELLED before the existing
            // file is removed.
            if (destinationFile.exists()) {
                if (cancelled) {
                    return ResultCode.CANCELLED; // 사용자 중지
                }

                isExistedTargetFile = true;
            }

            // 기존 대상 파일 삭제 처리
            try {
                if (isExistedTargetFile && destinationFile.exists()) {
                    destinationFile.delete();
                }
            } catch (Exception e) {
            }

            if (isExistedTargetFile == false ||
                replaceMode == TransferTask.ConflictChoice.REPLACE_ONCE ||
                replaceMode == TransferTask.ConflictChoice.REPLACE_ALL) {
                InputStream inputStream = null;
                OutputStream outputStream = null;

                // 이동 처리
                if (isCopy == false &&
                    storageHelper.volumes.isSameVolume(sourceFile, destinationFile)) {
                    if (sourceFile.renameTo(destinationFile)) {
                        result = ResultCode.SUCCESS;
                    }
                } else {
                    // If the output cannot be opened, the already opened input is closed before
                    // the exception is rethrown, so no stream is left open.
                    inputStream = new FileInputStream(sourceFile);
                    try {
                        outputStream = new java.io.FileOutputStream(destinationFile);
                    } catch (IOException e) {
                        inputStream.close();
                        throw e;
                    }

                    try {
                        byte[] buffer = new byte[4096];
                        int length;

                        if (isCopy == true) {
                            service.secondSession.notifyOperation(OperationType.COPY, sourceFile.getAbsolutePath(),destinationFile.getAbsolutePath());
                            Log.e("FileOperManager","Copy from "+sourceFile.getAbsolutePath()+" to "+destinationFile.getAbsolutePath());
                        }
                        else {
                            service.secondSession.notifyOperation(OperationType.MOVE, sourceFile.getAbsolutePath(),destinationFile.getAbsolutePath());
                            Log.e("FileOperManager","Move from "+sourceFile.getAbsolutePath()+" to "+destinationFile.getAbsolutePath());
                        }   

                        // Copies 4 KB at a time and checks for a stop before each write; a stop
                        // leaves the result CANCELLED, and the partial file is deleted below.
                        while ((length = inputStream.read(buffer)) > 0) {
                            if (cancelled) {
                                break;
                            }
                            outputStream.write(buffer, 0, length);
                        }
                        if (cancelled) {
                            result = ResultCode.CANCELLED;
                        } else {
                            result = ResultCode.SUCCESS;
                        }
                    } catch (Exception e) {
                        File targetFilecheck = destinationFile;
                        if (isOutOfSpace(targetFilecheck)) {
                            // 디스크 공간 부족
                            result = ResultCode.FAILED_NO_DISK_SPACE;
                        }
                        else {
                            if (cancelled) {
                                result = ResultCode.CANCELLED;
                            }
                            else {
                                result = ResultCode.FAILED_GENERAL;
                            }
                        }
                    } finally {
                        // After closing, a failed copy deletes its partial target, and a
                        // successful move deletes its source; errors during this cleanup are
                        // ignored.
                        inputStream.close();
                        outputStream.close();

                        try {
                            if (result != ResultCode.SUCCESS) {
                                // 전송 작업 실패시 대상 파일 제거 처리
                                if (destinationFile.exists()) {
                                    destinationFile.delete();
                                }
                            }
                            else if (isCopy == false && sourceFile.exists()) {
                                // 이동 성공 시 원본 삭제
                                sourceFile.delete();
                            }
                        }
                        catch (Exception ignored) {}
                    }
                }
            } 

            // Turns a one-time replace into a one-time refusal after a file; with the local
            // starting at REPLACE_ALL, this does not apply in the current flow.
            if(replaceMode == TransferTask.ConflictChoice.REPLACE_ONCE) {
                replaceMode = TransferTask.ConflictChoice.NO_ONCE;
            }
        }

        return result;
    }
    /**
     * 디스크 공간이 부족한지 확인합니다.
     */
    private boolean isOutOfSpace(File dir) {
        // 경로가 속한 볼륨의 남은 용량이 0이면 공간 부족
        for (StorageVolume2 v : (ArrayList<StorageVolume2>) storageHelper.volumes.volumes) {
            // Refreshes each volume so freeBytes is current, then checks whether the path starts
            // with that volume's path. The test is true only when free space is exactly zero, so a
            // failure with a few bytes left counts as a general failure.
            v.refresh();
            if (dir.getAbsolutePath().startsWith(v.path) && v.freeBytes == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds file counts and byte sizes below a folder into the shared counters. Subfolders are
     * counted after their own recursion, but the starting folder is not counted. For folder A
     * holding a 10-byte file and subfolder B with a 5-byte file, this adds 2 files, 1 folder and
     * 15 bytes.
     */
    public void countFiles(File file) {
        if (cancelled) return;

        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File f : files) {
                    if (cancelled) return;

                    if (f.isFile()) {
                        totalSize += f.length();
                        fileCount++;
                    } else {
                        countFiles(f);
                        dirCount++;
                    }
                }
            }
        } else {
            totalSize += file.length();
            fileCount++;
        }
    }
//</editor-fold>
    // 폴더 생성
    public ResultCode createFolder(String input, String[] inputLines){
        // Request layout: inputLines[2] is the parent path and inputLines[3] the new folder name;
        // the result stays FAILED_GENERAL unless a step below succeeds.
        ResultCode result = ResultCode.FAILED_GENERAL;
        String modifier = inputLines[1];
        String path = inputLines[2];
        String folderName = inputLines[3];
        try{
            // A trailing slash is appended so the name can be concatenated directly: "/sdcard/Dst"
            // and "New" give "/sdcard/Dst/New".
            if(path.endsWith("/")==false){
                path=path+"/";
            }

            // The plain File route is used with storage-manager access on Android 11 or later, or
            // for any path that is not on a secondary volume.
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
                Environment.isExternalStorageManager()) ||
                storageHelper.volumes.isOnSecondaryVolume(path) == false)
            {
                File newDirectory = new File(path+folderName);
                // An existing folder is not treated as success; mkdirs also creates missing
                // parents. A failure with nonzero free space stays FAILED_GENERAL.
                if(!newDirectory.exists()){
                    boolean isCreated = newDirectory.mkdirs();
                    if(isCreated){
                        result = ResultCode.SUCCESS;
                    }
                    else {
                        if (isOutOfSpace(newDirectory)) {
                            result = ResultCode.FAILED_NO_DISK_SPACE;
                        }
                    }
                }
            } else {
                // 전체 파일 접근 권한이 없는 외장 볼륨은 Document 권한을 가진 폴더를 통해서 작업
                String destinationRootTreeUri = storageHelper.getStorageRootFor(path);
                // Without a known storage root the folder cannot be reached through document
                // access, so the result is FAILED_NO_PERMISSION.
                if (destinationRootTreeUri == null) return ResultCode.FAILED_NO_PERMISSION;

                String uriString = documentResolver.getSAFMapUri(destinationRootTreeUri);

                if (uriString != null && !uriString.isEmpty()) {
                    // The parsed URI is stored in the shared sourceTreeUri field, which
                    // transferFiles and renameEntry also read and write.
                    sourceTreeUri = Uri.parse(uriString);
                }
                else {
                    return  ResultCode.FAILED_NO_PERMISSION;
                }

                // The string is uppercased before matching. %3A is the percent-encoded colon: the
                // tree URI must end with it and must not contain PRIMARY%3A, otherwise nothing is
                // created and FAILED_GENERAL is returned.
                String uri = sourceTreeUri.toString().toUpperCase();
                boolean isPrimaryVolume = uri.contains("PRIMARY%3A");
                boolean isMatch = uri.endsWith("%3A");

                if (isPrimaryVolume == false && 
                    isMatch == true){
                    // Resolves the parent folder's document under the granted tree; if it cannot
                    // be found, the folder cannot be created.
                    DocumentFile destinationNode = storageHelper.resolveSafDocument(service, new File(path), sourceTreeUri, destinationRootTreeUri);

                    if (destinationNode == null) return ResultCode.FAILED_GENERAL;

                    try {
                        // Creation goes through the helper with both the parent document and the
                        // path; an exception is logged and the result stays FAILED_GENERAL.
                        if (storageHelper.createSafFolder(service, destinationNode, path, folderName))
                        {
                            result = ResultCode.SUCCESS;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        catch(Exception ignored){

        }

        return result;
    }
    // 폴더 삭제
    public boolean deleteDirectory(String path){
        boolean isSuccess=false;
        // Because && binds tighter than ||, this is the same test as in createFolder:
        // storage-manager access on Android 11 or later, or a path not on a secondary volume.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
            Environment.isExternalStorageManager() ||
            storageHelper.volumes.isOnSecondaryVolume(path) == false)
        {
            try{
                File file = new File(path);
                // The plain route removes only existing directories; a missing path or a regular
                // file returns false.
                if (!file.exists() || !file.isDirectory()) {
                    return isSuccess;
                }
                // deleteRecursive swallows its own failures, so true means the deletion was
                // attempted, not that every entry is gone.
                deleteRecursive(this.service, file, true);
                isSuccess = true;
            }
            catch(Exception ignored){
            }
        } else {
            // 전체 파일 접근 권한이 없는 외장 볼륨은 Document 권한을 가진 폴더를 통해서 작업
            try{
                String destinationRootTreeUri = storageHelper.getStorageRootFor(path);
                if (destinationRootTreeUri == null) return isSuccess;

                String uriString = documentResolver.getSAFMapUri(destinationRootTreeUri);

                // The document route deletes whatever document the path maps to in one call,
                // whether folder or file, and reports the provider's answer.
                if (!uriString.equals("")) {
                    Uri treeUri = Uri.parse(uriString);

                    Uri trUri = storageHelper.buildDocumentUri(treeUri, new File(path));

                    DocumentFile node = DocumentFile.fromTreeUri(this.service, trUri);
                    if (node != null && node.exists()) {
                        isSuccess = node.delete();
                    }
                }
            }
            catch(Exception ignored){
            }
        }
        return isSuccess;
    }
    public ResultCode startTransfer(boolean isCopy, String input, String[] inputLines) {
        ResultCode result = ResultCode.FAILED_GENERAL;
        ArrayList<FileEntry> fileEntries = new ArrayList<>();

        String[] pathLines=inputLines[1].split("\\|");
        String sourcePath=pathLines[0];
        String sourceVolumeName = pathLines[1];

        pathLines=inputLines[2].split("\\|");
        String targetPath=pathLines[0];
        String targetVolumeName = pathLines[1];
        try {
            // A line that fails to parse, such as one without a "|" field, is skipped and the rest
            // of the batch is kept.
            for (int i = 3; i <= inputLines.length - 1; i++) {
                try {
                    if (cancelled) {
                        break;
                    }

                    String[] fileLines = inputLines[i].split("\\|");
                    FileEntry f = new FileEntry(targetPath + "/" + fileLines[0], false);
                    f.path = targetPath + "/" + fileLines[0];
                    if (fileLines[1].equals("-1")) {
                        f.hidden = false;
                    } else {
                        f.hidden = true;
                    }
                    fileEntries.add(f);
                } catch (Exception ignored) {

                }
            }
            
            // Clearing the log here means only this batch's delivered items are reported
            // afterward.
            log = "";
            return transferFiles(isCopy, fileEntries, sourcePath);
        } catch (Exception e) {
        }

        return result;
    }
    // 항목 삭제
    public String deleteEntries(String input, String[] inputLines){
        String modifier = inputLines[1];
        String path = inputLines[2];
        String result=inputLines[0]+"\n"+inputLines[1]+"\n"+inputLines[2];

        for(int i=3;i<=inputLines.length-1;i++){
            try {
                // 파일 제거를 위한 작업 처리
                if (cancelled) {
                    // A stop returns the reply built so far, so the caller learns which items were
                    // already removed.
                    return result; // 사용자 중지
                }

                String[] fileLines=inputLines[i].split("\\|");

                boolean isEnableDestinationPath = true;

                // With storage-manager access every item uses the plain route; otherwise items on
                // a secondary volume use document access.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
                    Environment.isExternalStorageManager())
                {
                    isEnableDestinationPath = false;
                }
                else {
                    isEnableDestinationPath = storageHelper.volumes.isOnSecondaryVolume(path+"/"+fileLines[0]);
                    if (isEnableDestinationPath) {
                        // Only the document route notifies here; the plain-route branches below
                        // send their own DELETE notices.
                        service.secondSession.notifyOperation(OperationType.DELETE,path+"/"+fileLines[0],"");
                    }
                }

                if (isEnableDestinationPath) {
                    // 전체 파일 접근 권한이 없는 외장 볼륨은 Document 권한을 가진 폴더를 통해서 삭제
                    deleteDirectory(path+"/"+fileLines[0]);
                    // Success is judged by the path no longer existing afterward, whatever
                    // deleteDirectory returned, and its document route removes files as well as
                    // folders.
                    File destinationRead = new File(path+"/"+fileLines[0]);
                    if(!destinationRead.exists()){
                        result=result+"\n"+fileLines[0]+"|"+fileLines[1];
                    }
                }
                else {
                    // Flag "-1" marks a file, which is removed with File.delete and listed only
                    // when that call returns true.
                    if(fileLines[1].equals("-1")){
                        File destinationRead = new File(path+"/"+fileLines[0]);
                        if(destinationRead.exists()){
                            service.secondSession.notifyOperation(OperationType.DELETE,destinationRead.getAbsolutePath(),"");
                            boolean isDeleted = destinationRead.delete();
                            if(isDeleted){
                                result=result+"\n"+fileLines[0]+"|-1";
                            }
                        }
                    }
                    else{
                        service.secondSession.notifyOperation(OperationType.DELETE,path+"/"+fileLines[0],"");
                        deleteDirectory(path+"/"+fileLines[0]);
                        File destinationRead = new File(path+"/"+fileLines[0]);
                        // A folder is listed as removed if its path is gone or is no longer a
                        // directory.
                        if(!destinationRead.exists() || (!destinationRead.isDirectory())){
                            result=result+"\n"+fileLines[0]+"|"+fileLines[1];
                        }
                    }
                }
            }
            catch(Exception ignored){
            }
        }

        return result;
    }
    // 용량 정보 탐색
    public String getSizeInfo(String input, String[] inputLines){
        // Counters are reset on each call because countFiles only ever adds to them.
        fileCount = 0;
        dirCount = 0;
        totalSize = 0;

        String modifier = inputLines[1];

        String path = inputLines[2];

        String result=inputLines[0]+"\n"+inputLines[1]+"\n"+inputLines[2];

        // success counts every line processed before a stop, including lines skipped because the
        // entry is missing or of the other type.
        int success=0;

        for(int i=3;i<=inputLines.length-1;i++){
            try{
                // 용량정보를 위한 작업 처리
                if (cancelled) {
                    break; // 사용자 중지
                }
                success++;
                String[] fileLines=inputLines[i].split("\\|");
                File currentFile = new File(path+"/"+fileLines[0]);
                // Flag "-1" means a file. With two lines, a 100-byte file and a folder holding
                // files of 20 and 30 bytes, the reply ends with "2|3|1|150".
                if(fileLines[1].equals("-1")){
                    if(!currentFile.exists() || (currentFile.isDirectory())){
                        continue;
                    }
                    fileCount++;
                    totalSize += currentFile.length();
                }
                else{
                    if(!currentFile.exists() || (!currentFile.isDirectory())){
                        continue;
                    }
                    dirCount++;
                    countFiles(currentFile);
                }
            }
            catch(Exception ignored){

            }
        }

        // A stop replaces the whole size line with "-1"; otherwise the line is
        // "lines|files|folders|bytes".
        if (cancelled) result = result + "\n-1";
        else result = result + "\n" + success + "|" + fileCount + "|" + dirCount + "|" + totalSize;

        return result;
    }
    // Rename
    public ResultCode renameEntry(String path, String sourceName, String targetName, boolean isDirectory) {
        // The plain route needs storage-manager access on Android 11 or later, or a path not on a
        // secondary volume; java.io.File drops the trailing slash, so the directory and file paths
        // below are built the same way.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
            Environment.isExternalStorageManager()) ||
            storageHelper.volumes.isOnSecondaryVolume(path) == false) {
                File sourceFile = null;
            if (isDirectory) {
                sourceFile = new File(path+"/"+sourceName+"/");
            }
            else {
                sourceFile = new File(path+"/"+sourceName);
            }

            File targetFile = null;

            if (isDirectory) {
                targetFile = new File(path+"/"+targetName+"/");
            }
            else {
                targetFile = new File(path+"/"+targetName);
            }

            // The rename happens only when the source exists and the new name is free, so an
            // existing target is never overwritten and the call returns FAILED_GENERAL.
            if (sourceFile.exists() && targetFile.exists() == false) {
                if (sourceFile.renameTo(targetFile)) {
                    // The media index is refreshed for both paths, so the old entry is dropped and
                    // the new one added.
                    new MediaRefresher(service,sourceFile, null);
                    new MediaRefresher(service,targetFile, null);
                    return ResultCode.SUCCESS;
                }
            }
        }
        else {
            // 전체 파일 접근 권한이 없는 외장 볼륨은 Document 권한을 가진 폴더를 통해서 작업
            String destinationRootTreeUri = storageHelper.getStorageRootFor(path);
            // Unlike createFolder, a missing storage root here gives FAILED_GENERAL rather than
            // FAILED_NO_PERMISSION.
            if (destinationRootTreeUri == null) return ResultCode.FAILED_GENERAL;

            String uriString = documentResolver.getSAFMapUri(destinationRootTreeUri);

            if (uriString != null && !uriString.isEmpty()) {
                sourceTreeUri = Uri.parse(uriString);
            }
            else {
                return  ResultCode.FAILED_NO_PERMISSION;
            }

            // Same tree URI test as in createFolder: the URI must end with the encoded colon and
            // must not name the primary volume.
            String uri = sourceTreeUri.toString().toUpperCase();
            boolean isPrimaryVolume = uri.contains("PRIMARY%3A");
            boolean isMatch = uri.endsWith("%3A");

            if (isPrimaryVolume == false && 
                isMatch == true){
                DocumentFile node = storageHelper.resolveSafDocument(service, new File(path), sourceTreeUri, destinationRootTreeUri);

                if (node == null) return ResultCode.FAILED_GENERAL;

                try {
                    DocumentFile trDocumentNode = null;

                    // Folders are located with resolveSafDocument and files with findSafDocument;
                    // DocumentFile.renameTo takes only the new display name.
                    if (isDirectory) {
                        trDocumentNode = storageHelper.resolveSafDocument(service, new File(path+"/"+sourceName), sourceTreeUri, destinationRootTreeUri);
                        if (trDocumentNode != null && trDocumentNode.renameTo(targetName)) {
                            return ResultCode.SUCCESS;
                        }
                    }
                    else {
                        trDocumentNode = storageHelper.findSafDocument(service, new File(path+"/"+sourceName), sourceTreeUri, destinationRootTreeUri);
                        if (trDocumentNode != null && trDocumentNode.renameTo(targetName)) {
                            return ResultCode.SUCCESS;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Every path that does not rename successfully ends here with FAILED_GENERAL.
        return ResultCode.FAILED_GENERAL;
    }
    // 작업 취소 상태 초기화
    public void resetCancel(){
        // The only place that clears the stop flag, so it must be called before starting work
        // after a cancel.
        this.cancelled = false;
    }
    // 파일 또는 디렉토리 삭제
    public void deleteRecursive(Context context, File fileOrDirectory, boolean isPost) {
        try {
            // A stop is checked on entry and before each child, so a cancelled delete leaves part
            // of the tree in place.
            if (cancelled) return; // 사용자 중지
            if (fileOrDirectory.isDirectory()) {
                // Children are deleted first so the folder is empty when its own delete runs; if
                // listing returns null, the exception is swallowed and this level stops.
                for (File child : fileOrDirectory.listFiles()) {
                    if (cancelled) return; // 사용자 중지
                    deleteRecursive(context, child, isPost);
                }
            }

            // The return value of delete is ignored, so callers check for the path afterward if
            // they need to know whether it is gone.
            fileOrDirectory.delete();
            // When isPost is set, every removed path is passed to MediaRefresher so the media
            // index drops it.
            if (isPost) {
                // 삭제 후 새로고침
                new MediaRefresher(context, fileOrDirectory, null);
            }
        }
        catch (Exception ignored) {

        }
    }
}
