package seesaw.shadowpuppet.co.seesaw.activity.adapters;

public class BlogFilterAdapter {
}
