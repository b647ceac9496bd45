package se.zalrodex.gespagemobile.filemonitoring.plugin;

import java.util.List;

import se.zalrodex.memory.gespagemobile.ParameterFile;

public interface InputInterface
{

    public void init(boolean debug, Object... data);

    /**
     * The getDirectoryList() method returns a list of the files contained in
     * the referenced directory specifies as a parameter.
     *
     * @param fname directory name
     *
     * @return list of the files contained in the referenced directory
     */
    public List<String> getDirectoryList(String fname);

    /**
     * The getDirectoryList() method returns a list of the files contained in
     * the specify input directory
     *
     * @param directoryToWatch the name of the directory
     * @param foldersOnly if true then only folder will be return otherwise
     * only files will be return
     *
     * @return a list of the files contained in the referenced directory
     */
    public List<String> getDirectoryList(String directoryToWatch, boolean foldersOnly);

    /**
     * Same as linux command * rm -fr sDir
     *
     * @param directoryToWatch fodler to delete
     */
    public void doDeleteFolder(String directoryToWatch);

    /**
     * Create a folder if do not exist
     *
     * @param directoryToWatch the name of the folder
     *
     */
    public void doCreateFolderIfNotExist(String directoryToWatch);

    /**
     * Tests whether a file is currently in use
     *
     * @param fileToTest the file to test
     * @return true if the file is in use
     */
    public boolean isFileInUse(String fileToTest);

    /*
     * Move file to another location
     *
     * @param sFileIn source
     * @param sFileOut destination
     * @return true if all is fines otherwise return false
     */
    public boolean doMoveFile(String sFileIn, String sFileOut);
    
    /**
     * Delete a specified file
     * @param sFile filename that should be delete
     * @return true if all is fines otherwise return false
     */
    public boolean doDeleteFile(String sFile);

    public String testPath(String sLocation);
    
    /**
     * Tells whether a file is a temporary file
     * @param sFile filname
     * @return true if it is a temporary file otherwise return false
     */
    public boolean isTmpFile(String sFile);

    /**
     * upload a file as a stream to the server "gespage"
     *
     * @param documentName the original file Name
     * @param fileName the filename to send to the server
     * @return true if all is fine
     */
    public boolean uploadFile(String documentName, String fileName);

    public void scanFolder(ParameterFile pf);

    public String createTmp(String sDir, String sFileName);
}
