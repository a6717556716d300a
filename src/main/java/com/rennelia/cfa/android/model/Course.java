/*
 * Holds a course's name and its topics parsed by Gson, and finds items in the Topic, StudySession,
 * Reading, Band, Concept and Atom tree by their chain of ids. Each finder descends only into a
 * parent whose id matches and scans children in list order. It returns the first match, or null
 * when any step finds nothing.
 */
package com.rennelia.cfa.android.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Course {

	@SerializedName("name")
	private String name;
	@SerializedName("topics")
	private List<Topic> topics = null;

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setTopics(List<Topic> topics) {
		this.topics = topics;
	}

	public List<Topic> getTopics() {
		return topics;
	}

	/**
	 * The id arguments are called with equals, so a null argument throws NullPointerException,
	 * while a topic with a null id simply never matches.
	 */
	public Topic findTopicById(String id) {

		for (Topic topic : topics) {
			if (id.equals(topic.getId())) {
				return topic;
			}
		}

		return null;
	}

	/**
	 * If two topics share topicId, the second one is also searched when the first has no matching
	 * session.
	 */
	public StudySession findStudySessionById(String topicId, String ssId) {

		for (Topic topic : topics) {
			if (topicId.equals(topic.getId())) {
				for (StudySession ss : topic.getStudySessions()) {
					if (ssId.equals(ss.getId())) {
						return ss;
					}
				}
			}
		}

		return null;
	}

	public Reading findReadingById(String topicId, String ssId, String readingId) {

		for (Topic topic : topics) {
			if (topicId.equals(topic.getId())) {
				for (StudySession ss : topic.getStudySessions()) {
					if (ssId.equals(ss.getId())) {
						for (Reading reading : ss.getReadings()) {
							if (readingId.equals(reading.getId())) {
								return reading;
							}
						}
					}
				}
			}
		}

		return null;
	}

	public Concept findConceptById(String topicId, String ssId, String readingId, String conceptId) {

		for (Topic topic : topics) {
			if (topicId.equals(topic.getId())) {
				for (StudySession ss : topic.getStudySessions()) {
					if (ssId.equals(ss.getId())) {
						for (Reading reading : ss.getReadings()) {
							if (readingId.equals(reading.getId())) {
								// Bands are matched by no id here, so every band of the matching
								// reading is searched for the concept.
								for (Band band : reading.getBands()) {
									for (Concept concept : band.getConcepts()) {
										if (conceptId.equals(concept.getId())) {
											return concept;
										}
									}
								}
							}
						}
					}
				}
			}
		}

		return null;
	}

	public Atom findAtomById(String topicId, String ssId, String readingId, String conceptId, String atomId) {
		for (Topic topic : topics) {
			if (topicId.equals(topic.getId())) {
				for (StudySession ss : topic.getStudySessions()) {
					if (ssId.equals(ss.getId())) {
						for (Reading reading : ss.getReadings()) {
							if (readingId.equals(reading.getId())) {
								for (Band band : reading.getBands()) {
									for (Concept concept : band.getConcepts()) {
										if (conceptId.equals(concept.getId())) {
											// Follows the same path as findConceptById, then scans
											// that concept's atoms for atomId.
											for (Atom atom : concept.getAtoms()) {
												if (atomId.equals(atom.getId())) {
													return atom;
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		return null;
	}
}
