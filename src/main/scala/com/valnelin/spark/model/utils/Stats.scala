/*
 * Collects OneStat entries in a mutable buffer and moves them to and from storage: local files
 * when no context is given, s3a paths through Spark otherwise. Object-file save and load
 * round-trip the entries themselves, while the CSV paths only write or read text lines. compare
 * matches each requested field to exactly one entry on each side by a loose name test, applies
 * that field's predicate and threshold, and returns overall agreement plus failure messages. add
 * and load append to the existing buffer rather than replacing it.
 */
package com.valnelin.spark.model.utils

import java.io._

import com.valnelin.spark.model.utils.DeleteRDD.delete
import com.valnelin.spark.session.SetSparkRedshiftContext
import org.apache.hadoop.mapred.FileAlreadyExistsException
import org.apache.log4j.{Level, Logger}
import org.apache.spark.sql.SparkSession

import scala.collection.mutable.ListBuffer
import scala.io.Source

class Stats[T] () extends Serializable {
  /**
   * Transient and lazy, so the logger is not serialized with the instance and is rebuilt on first
   * use after deserialization.
   */
  @transient lazy val log: Logger = Logger.getLogger(getClass.getName)
  log.setLevel(Level.DEBUG)

  /**
   * Duplicate or overlapping names are allowed here, but compare then reports that field as
   * ambiguous.
   */
  var elementsOfStats: ListBuffer[OneStat[T]] = ListBuffer[OneStat[T]]()

  /**
   * Appends the other's OneStat references, not copies, and returns this so calls can chain.
   */
  def add(s: Stats[T]): this.type = {
    this.elementsOfStats ++= s.elementsOfStats
    this
  }
  /**
   * For name "rows" with values 3 and 4 an entry renders as "rows --  - rows ->  3 .  - rows ->  4
   * .", and every entry after the first starts with the joining space.
   */
  override def toString: String = elementsOfStats.map{elem => s"${elem.name} -- ${elem.toString}\n"}.mkString(" ")

  /**
   * Returns raw lines without splitting them; the Spark branch collects every line of the s3a text
   * path into the driver.
   */
  def readAsCsv(file: String, sc: Option[SetSparkRedshiftContext] = Option.empty, separator: String = ","): List[String] = {
    sc match {
      case None =>
        val f = new File(s"$file")

        val source = Source.fromFile(f)
        // toList reads all lines before the finally closes the source, which happens whether or
        // not reading fails.
        val data = try source
          .getLines()
          .toList
        finally source.close()

        data

      case Some(c) =>
        c.session.sparkContext.textFile(s"s3a://$file")
          .collect().toList
    }
  }

  def saveAsCsv(file: String, sc: Option[SetSparkRedshiftContext] = Option.empty, separator: String = ","): Unit = {
    sc match {
      case None =>
        val f = new File(s"$file")
        // One entry a line; each entry's toString already repeats its name.
        val bw = new BufferedWriter(new FileWriter(f))
        elementsOfStats.foreach{ elem =>
          bw.write(elem.name + separator + elem.toString())
          bw.newLine()
        }
        bw.close()
      case Some(c) =>
        try{
          // One partition gives one part file; these lines are the entries' own toString, without
          // the name-and-separator prefix the local branch adds.
          c.session.sparkContext.parallelize(this.elementsOfStats.map(_.toString()), 1)
            .saveAsTextFile(s"s3a://$file")
        } catch {
          // An existing target is deleted and the write retried once; a failure on the retry
          // propagates to the caller.
          case e: FileAlreadyExistsException =>
            log.warn(e.getMessage)
            delete(s"$file", profile = c.config.profile)

            c.session.sparkContext.parallelize(this.elementsOfStats.map(_.toString()), 1)
              .saveAsTextFile(s"s3a://$file")
        }
    }
  }

  def save(file: String, sc: Option[SetSparkRedshiftContext] = Option.empty): Unit = {
    sc match {
      // Without a context this writes CSV text, not the object file that load reads.
      case None => this.saveAsCsv(s"$file", None)
      case Some(c) =>
        try {
          // Object files are written with Java serialization, so values of type T must be
          // serializable.
          c.session.sparkContext.parallelize(elementsOfStats, 1)
            .saveAsObjectFile(s"s3a://$file")
        } catch {
          case e: FileAlreadyExistsException =>
            log.warn(e.getMessage)
            delete(s"$file", profile = c.config.profile)

            c.session.sparkContext.parallelize(elementsOfStats, 1)
              .saveAsObjectFile(s"s3a://$file")
        }
    }
  }

  /**
   * Loaded entries are added to this buffer and Some(this) is returned, so loading twice
   * duplicates entries and makes compare report them as ambiguous.
   */
  def load(file: String, sc: Option[SparkSession] = Option.empty): Option[Stats[T]] = {
    sc match {
      case None =>
        log.error("No context Provided")
        Option.empty
      case Some(c) =>

        val reading = c.sparkContext
          .objectFile[OneStat[T]](s"s3a://$file")
        .collect()

        reading.foreach(elem => this.elementsOfStats += elem)

        Some(this)
    }
  }

  // true only when the letters-only forms share first and last letter and a contains b
  private def equalStrings(a:String, b: String) = {
    log.warn(s"comparing $a vs $b")
    // head fails on a string with no letters, such as "42", and the NoSuchElementException is
    // caught in compare and recorded as a failure for that field.
    val sameFirstLetter = a.replaceAll("[^A-Za-z]+", "").head == b.replaceAll("[^A-Za-z]+", "").head
    log.warn(s"testing whether both strings have the same first letter : $sameFirstLetter")
    val sameLastLetter = a.replaceAll("[^A-Za-z]+", "").last == b.replaceAll("[^A-Za-z]+", "").last
    log.warn(s"testing whether both strings have the last first letter : $sameLastLetter")
    val containsField = a.contains(b)
    log.warn(s"testing whether string $a contains string $b  : $containsField")
    // A one-element set means all three tests agree, and head then requires them to be true: a =
    // "rows_2", b = "rows" gives true, but swapping them gives false because "rows" does not
    // contain "rows_2".
    List(sameFirstLetter,sameLastLetter,containsField).toSet.size == 1 && List(sameFirstLetter,sameLastLetter, containsField).head
  }

  /**
   * Returns Some(false) when the array lengths differ, None when no fields are given, and
   * otherwise Some(true) only when every field matched and its predicate held.
   */
  def compare(
            other:Stats[T],
            fieldsToCompare: Array[String],
            thresholds: Array[String],
            functionsToCompare: Array[(List[T], List[T], Double) => Boolean]
            ): (Option[Boolean], List[String]) = {
    // Messages are prepended, so the list ends up in reverse order of the fields.
    var listOfFailedEvents: List[String] = List.empty[String]
    val functionsToCompareLength= functionsToCompare.length
    val fieldsToCompareLength = fieldsToCompare.length
    val thresholdLength = thresholds.length

    if (fieldsToCompareLength != functionsToCompareLength || fieldsToCompareLength != thresholdLength) {
      log.error("On compare, fieldsToCompare and functionsToCompare and thresholds list lengths are not the same")
      listOfFailedEvents = s"fieldsToCompareLength: $fieldsToCompareLength != " +
        s"functionsToCompareLength: $functionsToCompareLength != thresholdLength: $thresholdLength" :: listOfFailedEvents
      (Some(false), listOfFailedEvents)
    } else if (fieldsToCompareLength == 0) {
      (None, listOfFailedEvents)
    }
    else {
      val thisStatsField = elementsOfStats.toList
      val otherStatsField = other.elementsOfStats.toList

      var similarCount: Int = 0

      fieldsToCompare.indices.foreach(i => {
        val fieldToCompare = fieldsToCompare(i)
        // Parsed outside the try, so a non-numeric threshold throws NumberFormatException out of
        // compare instead of being recorded.
        val threshold = thresholds(i).toDouble
        val functionToCompare = functionsToCompare(i)

        try {
          // Entry names are passed as the first argument of equalStrings, so an entry's name must
          // contain the requested field, not the reverse.
          val (thisStatsFilter, otherStatsFilter) = (
              thisStatsField
                .filter(elem => equalStrings(elem.name, fieldToCompare)),
              otherStatsField
                .filter(elem => equalStrings(elem.name, fieldToCompare))
            )
          (thisStatsFilter.isEmpty, otherStatsFilter.isEmpty) match {
            case (true, true)   =>
              throw new NoSuchElementException(s"$fieldToCompare is not found in either of Stats objects\n")
            case (false, true)  =>
              throw new NoSuchElementException(s"$fieldToCompare is not found in comparable Stats object\n")
            case (true, false)  =>
              throw new NoSuchElementException(s"$fieldToCompare is not found in current Stats object\n")
            case (false, false) =>
              (thisStatsFilter.length > 1, otherStatsFilter.length > 1) match {
                case (true, true)   =>
                  throw new IllegalArgumentException(s"$fieldToCompare is ambiguous in both Stats objects. Make it UNIQUE\n")
                case (false, true)  =>
                  throw new IllegalArgumentException(s"$fieldToCompare is ambiguous in comparable Stats objects. Make it UNIQUE\n")
                case (true, false)  =>
                  throw new IllegalArgumentException(s"$fieldToCompare is ambiguous in current Stats objects. Make it UNIQUE\n")
                case (false, false) =>
                  val thisOneStat = thisStatsFilter.head
                  val otherOneStat = otherStatsFilter.head

                  // Calls the field's function with this side's values first, then the other's,
                  // then the threshold.
                  val comparedValue = thisOneStat.compare(otherOneStat, threshold, functionToCompare)
                  if (comparedValue) similarCount = similarCount + 1
                  else {listOfFailedEvents = s"Field: $fieldToCompare. Message: compared value is $comparedValue\n" :: listOfFailedEvents}
              }
          }
        } catch {
          case e:NoSuchElementException =>
            log.error(s"Field: $fieldToCompare. ${e.getMessage}")
            listOfFailedEvents = s"Field: $fieldToCompare. Message: ${e.getMessage}\n" :: listOfFailedEvents

          case e:IllegalArgumentException =>
            log.error(s"Field: $fieldToCompare. Message: ${e.getMessage}")
            listOfFailedEvents = s"Field: $fieldToCompare. Message: ${e.getMessage}\n" :: listOfFailedEvents

          // Any other exception, such as one thrown by the predicate, is also recorded, so one bad
          // field never stops the loop.
          case e:Exception =>
            log.error(s"Field: $fieldToCompare. Message: ${e.getMessage}")
            listOfFailedEvents = s"Field: Message: $fieldToCompare.${e.getMessage}\n" :: listOfFailedEvents
        }
      })

      // With three fields of which two pass, this gives Some(false) and one failure message.
      val similarStats = similarCount == fieldsToCompare.length
      (Some(similarStats), listOfFailedEvents)
    }
  }
}
