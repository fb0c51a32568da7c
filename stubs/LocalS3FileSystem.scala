// Stand-in for S3 as Spark reaches it (s3a://BUCKET/KEY). Not the S3A connector: a Hadoop
// FileSystem over the local folder $S3_STUB_ROOT, where s3a://BUCKET/KEY is $S3_STUB_ROOT/BUCKET/KEY,
// the same folder that the aws stand-in (stubs/aws) works on. Named to Spark with
// spark.hadoop.fs.s3a.impl=stubs.LocalS3FileSystem.
package stubs

import java.io.{File, FileNotFoundException}
import java.net.URI

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{FileStatus, Path, RawLocalFileSystem}

class LocalS3FileSystem extends RawLocalFileSystem {
  private var bucketUri: URI = _
  private lazy val root = new File(sys.env.getOrElse("S3_STUB_ROOT",
    throw new IllegalStateException("S3_STUB_ROOT must name the folder that stands in for S3")))

  override def initialize(name: URI, conf: Configuration): Unit = {
    super.initialize(name, conf)
    bucketUri = URI.create(s"${name.getScheme}://${name.getAuthority}/")
  }

  override def getScheme: String = "s3a"
  // the parent's constructor asks for these before initialize runs
  override def getUri: URI = if (bucketUri == null) super.getUri else bucketUri
  override def getWorkingDirectory: Path = if (bucketUri == null) super.getWorkingDirectory else new Path(bucketUri)

  override def pathToFile(path: Path): File =
    new File(new File(root, bucketUri.getAuthority), makeQualified(path).toUri.getPath)

  // Statuses carry s3a:// paths, so that Spark reads back what it listed
  override def getFileStatus(f: Path): FileStatus = {
    val file = pathToFile(f)
    if (!file.exists) throw new FileNotFoundException(s"$f does not exist")
    new FileStatus(if (file.isDirectory) 0 else file.length, file.isDirectory, 1, getDefaultBlockSize(f),
      file.lastModified, makeQualified(f))
  }

  override def getFileLinkStatus(f: Path): FileStatus = getFileStatus(f)

  override def listStatus(f: Path): Array[FileStatus] = {
    val file = pathToFile(f)
    if (file.isDirectory) file.list().sorted.map(name => getFileStatus(new Path(makeQualified(f), name)))
    else Array(getFileStatus(f))
  }
}
